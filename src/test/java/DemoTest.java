import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The demo descriptor limits play time and the number of games, then offers the buy screen. */
public class DemoTest {
    @Test
    public void demoTimeAndTriesEndAtTheBuyScreen() throws Exception {
        Party game = Harness.startToMenu("demo.jad");
        assertTrue(Party.demoMode);
        // The demo's menu shows its Buy row (flag 10 is 0).
        assertEquals(0, GameData.getFlagValue(10));
        Party.demoTimeMs = 2000;
        Harness.startGame();
        // Each game counts, in RMS.
        DataInputStream tries = GameData.openReader("Party_Demo_RMS");
        assertEquals(1, tries.readInt());
        GameData.flushRecordStore();
        Harness.waitFor("the buy screen", () -> Harness.intField("state2") == 14);
        Harness.waitFor("the buy commands", () -> "Buy".equals(Harness.label(true)) && "Exit".equals(Harness.label(false)));
        // Back at the select screen with the tries used up, Start goes to the buy screen again.
        Harness.set(Party.class, null, "demoPlayCount", Integer.valueOf(3));
        Harness.set(Party.class, game, "state2", Integer.valueOf(7));
        Harness.set(Party.class, game, "cooldown", Integer.valueOf(0));
        Harness.key('5');
        Harness.waitFor("the buy screen", () -> Harness.intField("state2") == 14);
        // Skip ends the program through the game's teardown.
        Harness.waitFor("the buy commands", () -> "Exit".equals(Harness.label(false)));
        Harness.key(-7);
        Harness.waitFor("the end of the program", () -> ((Boolean) Harness.get(GameMIDlet.class, null, "exitRequested")).booleanValue());
    }
}
