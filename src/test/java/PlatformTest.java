import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** The MIDP parts the jobs rest on: RMS records and the soft-key routing of the canvas. */
public class PlatformTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Harness.start("party.jad");
    }

    @Test
    public void recordWrittenThroughRmsIsReadBack() throws Exception {
        GameData.openWriter("platform-test").writeInt(4711);
        GameData.flushRecordStore();
        DataInputStream in = GameData.openReader("platform-test");
        assertEquals(4711, in.readInt());
        GameData.flushRecordStore();
        assertNull(GameData.openReader("no-such-store"));
    }

    @Test
    public void softKeysReachTheCommandsInTheirSlots() throws Exception {
        // The sound question has OK on the left soft key and CANCEL on the right. The game thread
        // is held, so the question stays while both keys are pressed.
        Harness.set(GameMIDlet.class, Harness.game, "paused", Boolean.TRUE);
        Harness.key(-7);
        Command cancel = (Command) Harness.get(GameMIDlet.class, Harness.game, "cancelCommand");
        assertSame(cancel, Harness.get(GameMIDlet.class, Harness.game, "pendingCommand"));
        Harness.key(-6);
        Command confirm = (Command) Harness.get(GameMIDlet.class, Harness.game, "confirmCommand");
        assertSame(confirm, Harness.get(GameMIDlet.class, Harness.game, "pendingCommand"));
        Harness.set(GameMIDlet.class, Harness.game, "paused", Boolean.FALSE);
    }
}
