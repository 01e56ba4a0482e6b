import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Local high-score tables (no p, the default build): kept in RMS "ml" and shown from the menu. */
public class ScoresTest {
    @Test
    public void scoreOfALeftGameIsInTheTableShownFromTheMenuAndSurvivesARestart() throws Exception {
        Party game = Harness.startToMenu("party.jad");
        Harness.startGame();
        WorldState world = (WorldState) Harness.get(Party.class, game, "gameState");
        world.addCash(3000);
        int cash = world.getCash();
        // Leaving the game reports its score.
        Harness.leaveGame();
        assertEquals(cash, HybridServiceClient.getScores(0)[0]);
        // High scores, the second row: the table list, then the first table's panel, then Back
        // twice to the menu.
        Harness.key('8');
        Harness.key('5');
        Harness.waitFor("the table list", () -> GameData.getStage() == 2 && screen() == 45);
        Harness.key('5');
        Harness.waitFor("the table", () -> screen() == 42);
        assertTrue(text().contains(String.valueOf(cash)));
        Harness.key(-7);
        Harness.waitFor("the table list", () -> screen() == 45);
        Harness.key(-7);
        Harness.waitFor("the menu", () -> GameData.getStage() == 0);
        // A fresh scores scene, as at the next start, reads the table back from RMS.
        Harness.set(HybridServiceClient.class, null, "scores", null);
        new HybridServiceClient().initialize(game, (ScriptScreen) Harness.get(GameMIDlet.class, game, "menuScene"),
                Harness.canvas);
        assertEquals(cash, HybridServiceClient.getScores(0)[0]);
    }

    static int screen() throws Exception {
        return ((int[]) Harness.get(HybridServiceClient.class, null, "state"))[18];
    }

    /** The text of the panel MessageBox shows. */
    static String text() throws Exception {
        StringBuilder all = new StringBuilder();
        for (String[] page : (String[][]) Harness.get(MessageBox.class, null, "pageLines")) {
            for (String line : page) {
                all.append(line).append('\n');
            }
        }
        return all.toString();
    }
}
