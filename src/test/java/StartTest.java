import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The start job: sound question, intro, main menu, select screen, loading bar, play, and back. */
public class StartTest {
    @Test
    public void startReachesPlayAndBackReachesTheMenu() throws Exception {
        Party game = Harness.startToMenu("party.jad");
        Harness.key('5');
        Harness.waitFor("the select screen", () -> Harness.intField("screenState") == 7);
        Harness.key(-7);
        Harness.waitFor("the main menu", Harness::atMenu);
        // The full game starts however many games were played.
        Harness.set(Party.class, null, "demoPlayCount", Integer.valueOf(100));
        Harness.startGame();
        // The play screen paints without an error.
        game.paintScreen(Image.createImage(240, 320).getGraphics());
        assertEquals(1, Harness.intField("screenState"));
    }
}
