import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A scene the game thread runs: each frame it applies a stage change the scene left pending, ticks
 * it and paints it; onEnter runs when the scene becomes current. Keys arrive with their game
 * action, and commands from the soft keys.
 */
public interface Screen {
    void applyPendingStage();

    void onEnter();

    void tick(int delta, int totalTime);

    void paintScreen(Graphics g);

    void keyPressed(int keyCode, int gameAction);

    void keyReleased(int keyCode, int gameAction);

    void commandAction(Command command);
}
