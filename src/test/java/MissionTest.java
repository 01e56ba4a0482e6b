import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A mission that asks for a venue. */
public class MissionTest {
    @Test
    public void slotOwningTheClubNightEndsItsLastMissionWithTheGala() throws Exception {
        Party game = Harness.startToMenu("party.jad");
        Harness.startGame();
        // The Club night is owned, so the shop's last row offers the Gala; the last mission asks
        // for the Club night.
        Harness.set(Party.class, game, "venuesBought", Integer.valueOf(1));
        Harness.buyLastRowAtLastMission();
        Harness.waitFor("the scores scene", () -> GameData.getStage() == 2);
        assertEquals(2, Harness.intField("venuesBought"));
    }
}
