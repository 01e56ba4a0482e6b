import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Callbacks for showing and hiding, painting, pointer press, drag and release, and commands.
 */
public interface Screen {
    void onShow();

    void onHide();

    void pointerPressed(int x, int y);

    void paintScreen(Graphics g);

    void pointerDragged(int x, int y);

    void pointerReleased(int x, int y);

    void commandAction(Command command);
}
