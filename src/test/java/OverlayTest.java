import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** MenuCanvas's three overlays over a game in play: pause, quit confirmation, help text. */
public class OverlayTest {
    static Party game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Harness.startToMenu("party.jad");
        Harness.startGame();
    }

    private static boolean flag(Class<?> type, Object target, String name) throws Exception {
        return ((Boolean) Harness.get(type, target, name)).booleanValue();
    }

    @Test
    public void hidingPausesUntilTheLeftSoftKey() throws Exception {
        Harness.canvas.hideNotify();
        assertTrue(flag(MenuCanvas.class, null, "pauseVisible"));
        assertTrue(flag(GameMIDlet.class, game, "paused"));
        // Other keys are swallowed by the pause screen.
        Harness.key('5');
        assertTrue(flag(GameMIDlet.class, game, "paused"));
        Harness.key(-6);
        assertFalse(flag(MenuCanvas.class, null, "pauseVisible"));
        assertFalse(flag(GameMIDlet.class, game, "paused"));
        // The game stands on its pause menu.
        Harness.waitFor("the pause menu", () -> Harness.intField("screenState") == 6);
        Harness.call(game, "resumePlay");
    }

    @Test
    public void helpOpensTheTextScreenWhichScrollsAndCloses() throws Exception {
        game.commandAction((javax.microedition.lcdui.Command) Harness.get(Party.class, game, "cmdHelp"));
        assertTrue(Party.helpScreen);
        // Down scrolls one row, up back to the top, and no further.
        Harness.key(-2);
        assertEquals(1, Harness.get(MenuCanvas.class, Harness.canvas, "scrollOffset"));
        Harness.key(-1);
        Harness.key(-1);
        assertEquals(0, Harness.get(MenuCanvas.class, Harness.canvas, "scrollOffset"));
        Harness.key(-7);
        assertFalse(Party.helpScreen);
    }

    @Test
    public void quitConfirmedEndsTheGameAtTheMenu() throws Exception {
        // The right soft key in play opens the pause menu; its Menu command asks to quit.
        Harness.key(-7);
        Harness.waitFor("the pause menu", () -> Harness.intField("screenState") == 6 && "Menu".equals(Harness.label(false)));
        Harness.key(-7);
        assertTrue(Party.quitRequested);
        // No keeps the game.
        Harness.key(-7);
        assertFalse(Party.quitRequested);
        assertEquals(1, GameData.getStage());
        Harness.key(-7);
        Harness.key(-6);
        Harness.waitFor("the menu", () -> GameData.getStage() == 0);
        assertFalse(Party.quitRequested);
    }
}
