import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The play job: a game started from the menu plays turns through the tick and ends at the menu. */
public class PlayTest {
    @Test
    public void gamePlaysTurnsAndEndsWithItsScoreBackAtTheMenu() throws Exception {
        Party game = Harness.startToMenu("party.jad");
        Harness.startGame();
        WorldState world = (WorldState) Harness.get(Party.class, game, "gameState");
        int cash = world.getCash();
        // Fire in the shop buys the first row: cash pays for it, and the unit brings in income.
        Harness.openShop();
        Harness.key('5');
        Harness.waitFor("play", () -> Harness.intField("screenState") == 1);
        assertTrue(world.getCash() < cash);
        Harness.waitFor("income from the unit", () -> world.getIncome() > 0);
        int afterPurchase = world.getCash();
        Harness.waitFor("a turn's income", () -> world.getCash() > afterPurchase);
        // With the mood at the last mission, buying what it asks for (the Club night, the shop's
        // last row) wins it: the party is over, its score goes to the scores scene, and Back
        // returns to the menu.
        Harness.buyLastRowAtLastMission();
        Harness.waitFor("the scores scene", () -> GameData.getStage() == 2);
        assertEquals(world.getCash(), HybridServiceClient.getScores(0)[0]);
        Harness.waitFor("the Back command", () -> "Back".equals(Harness.label(false)));
        Harness.key(-7);
        Harness.waitFor("the menu", () -> GameData.getStage() == 0);
    }
}
