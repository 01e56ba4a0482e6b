/*
 * Declares the drawing surface the game needs: soft-command placement and registration,
 * activation, attaching the game, mapping key codes to game actions, and screen size.
 */
import javax.microedition.lcdui.Command;

public interface CanvasHost {
    void clearCommandSlot(final Command command, final boolean swapSides);
    
    void placeCommand(final Command command, final boolean swapSides);
    
    void attachGame(final GameMIDlet game);
    
    void setActive(final boolean active);
    
    void registerCommand(final Command command);
    
    void unregisterCommand(final Command command);
    
    int getGameAction(final int keyCode);
    
    int getHeight();
    
    int getWidth();
}
