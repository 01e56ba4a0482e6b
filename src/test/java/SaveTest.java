import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Each slot's progress is saved in RMS and read back by the select screen. */
public class SaveTest {
    @Test
    public void savedSlotIsReadBackAndAnUnplayedSlotStartsFromTheWorldData() throws Exception {
        Party game = Harness.startToMenu("party.jad");
        Harness.startGame();
        WorldState world = (WorldState) Harness.get(Party.class, game, "gameState");
        world.addCash(1234);
        int cash = world.getCash();
        Harness.set(Party.class, game, "continueCount", Integer.valueOf(7));
        // Leave the game: pause menu, Menu, Yes.
        Harness.leaveGame();
        // A new world, as after a restart, and the select screen reads the three slots.
        Harness.set(Party.class, game, "gameState", null);
        Harness.set(Party.class, game, "continueCount", Integer.valueOf(0));
        Harness.key('5');
        Harness.waitFor("the select screen", () -> Harness.intField("state2") == 7);
        int[] cashBars = (int[]) Harness.get(Party.class, game, "barTargets");
        assertEquals(cash, cashBars[0]);
        // The player's level is saved with the slot.
        assertEquals(7, Harness.intField("continueCount"));
        // Slot 1 was never played: its cash is resource 612's second starting slot.
        assertEquals(1500, cashBars[1]);
        assertNotEquals(cashBars[0], cashBars[1]);
    }
}
