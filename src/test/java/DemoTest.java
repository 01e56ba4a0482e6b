import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

/** The demo descriptor limits play time and the number of games, then offers the buy screen. */
public class DemoTest {
    @Test
    public void demoTriesAndTimeEndAtTheBuyScreen() throws Exception {
        Party game = Harness.startToMenu("demo.jad");
        assertTrue(Party.demoMode);
        // The demo's menu shows its Buy row (flag 10 is 0).
        assertEquals(0, GameData.getFlagValue(10));
        // Started with the tries used up, as its record store counts them after a restart: Start
        // goes to the buy screen, painted with its commands though no game has loaded yet.
        Harness.set(Party.class, null, "demoPlayCount", Integer.valueOf(3));
        Harness.key('5');
        Harness.waitFor("the select screen", () -> Harness.intField("screenState") == 7 && Harness.intField("cooldown") <= 0);
        Harness.key('5');
        Harness.waitFor("the how-to-play page", () -> "Start".equals(Harness.label(true)));
        Harness.key(-6);
        Harness.waitFor("the buy commands", () -> "Buy".equals(Harness.label(true)) && "Exit".equals(Harness.label(false)));
        assertEquals(14, Harness.intField("screenState"));
        // A game within the tries counts, in RMS, and ends at the buy screen when its time is up.
        Harness.set(Party.class, null, "demoPlayCount", Integer.valueOf(0));
        Party.demoTimeMs = 2000;
        Harness.set(Party.class, game, "screenState", Integer.valueOf(7));
        Harness.set(Party.class, game, "cooldown", Integer.valueOf(0));
        Harness.key('5');
        Harness.waitFor("play", () -> Harness.intField("screenState") == 1);
        DataInputStream tries = GameData.openReader("Party_Demo_RMS");
        assertEquals(1, tries.readInt());
        GameData.flushRecordStore();
        Harness.waitFor("the buy screen", () -> Harness.intField("screenState") == 14);
        Harness.waitFor("the buy commands", () -> "Buy".equals(Harness.label(true)) && "Exit".equals(Harness.label(false)));
        // Skip ends the program through the game's teardown.
        Harness.key(-7);
        Harness.waitFor("the end of the program", () -> ((Boolean) Harness.get(GameMIDlet.class, null, "exitRequested")).booleanValue());
    }
}
