import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A mission that asks for a venue. */
public class MissionTest {
    @Test
    public void slotOwningTheClubNightEndsItsLastMissionWithTheGala() throws Exception {
        Party game = Harness.startToMenu("party.jad");
        Harness.startGame();
        WorldState world = (WorldState) Harness.get(Party.class, game, "gameState");
        // The Club night is owned, so the shop's last row offers the Gala; the mood has reached
        // the last mission, which asks for the Club night.
        world.addCash(30000);
        Harness.set(Party.class, game, "bonusCount", Integer.valueOf(1));
        Harness.set(Party.class, game, "comboIndex", Integer.valueOf(3));
        Harness.set(WorldState.class, world, "stress", Integer.valueOf(800 << 8));
        Harness.key('5');
        Harness.waitFor("the action bar", () -> "Back".equals(Harness.label(false)));
        Harness.key('5');
        Harness.waitFor("the shop", () -> Harness.intField("state2") == 2 && Harness.intField("blinkCounter") >= 500);
        Harness.key('2');
        Harness.key('5');
        Harness.waitFor("the scores scene", () -> GameData.getStage() == 2);
        assertEquals(2, Harness.intField("bonusCount"));
    }
}
