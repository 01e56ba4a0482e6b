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
        Harness.set(Party.class, game, "playerLevel", Integer.valueOf(7));
        // Two missions won, and the Club night bought.
        boolean[][] won = (boolean[][]) Harness.get(Party.class, game, "missionsWon");
        won[0][0] = true;
        won[0][1] = true;
        Harness.set(Party.class, game, "venuesBought", Integer.valueOf(1));
        // Leave the game: pause menu, Menu, Yes.
        Harness.leaveGame();
        // A new world, as after a restart, and the select screen reads the three slots.
        Harness.set(Party.class, game, "gameState", null);
        Harness.set(Party.class, game, "playerLevel", Integer.valueOf(0));
        Harness.set(Party.class, game, "missionsWon", new boolean[3][4]);
        Harness.set(Party.class, game, "venuesBought", Integer.valueOf(0));
        Harness.key('5');
        Harness.waitFor("the select screen", () -> Harness.intField("screenState") == 7 && Harness.intField("cooldown") <= 0);
        int[] cashBars = (int[]) Harness.get(Party.class, game, "barTargets");
        assertEquals(cash, cashBars[0]);
        // The player's level and the venues bought are saved with the slot.
        assertEquals(7, Harness.intField("playerLevel"));
        assertEquals(1, Harness.intField("venuesBought"));
        // Slot 1 was never played: its cash is resource 612's second starting slot.
        assertEquals(1500, cashBars[1]);
        assertNotEquals(cashBars[0], cashBars[1]);
        // Continued, the slot goes on at its first mission not yet won.
        Harness.key('5');
        Harness.waitFor("play", () -> Harness.intField("screenState") == 1);
        assertEquals(2, Harness.intField("missionIndex"));
    }
}
