import javax.microedition.lcdui.Command;

/**
 * Canvas-side operations the game needs. GameMIDlet casts implementations to Canvas when
 * repainting.
 */
public interface CanvasHost {
    void setCommandEnabled(final Command p0, final boolean p1);
    
    void setCommandVisible(final Command p0, final boolean p1);
    
    void attachGame(final GameMIDlet p0);
    
    void setActive(final boolean p0);
    
    void registerCommand(final Command p0);
    
    void unregisterCommand(final Command p0);
    
    int getGameAction(final int p0);
    
    int getHeight();
    
    int getWidth();
}
