/*
 * Types keys in a running game as a player would: first a sequence that breaks off, then the full
 * cheat code, then a cheat key whose effect on the world's cash is checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat code typed in play, through Party's key handling. */
public class CheatTest {

    private static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            Harness.key(keys.charAt(i));
        }
    }

    @Test
    public void codeThenCheatKeyChangesTheWorldAndAWrongKeyResetsIt() throws Exception {
        Party game = Harness.startToMenu("party.jad");
        Harness.startGame();
        // "7273" matches the code's first three keys and then breaks it on 3, so progress falls
        // back to 0 and play goes on.
        type("7273");
        assertEquals(0, Harness.intField("cheatProgress"));
        assertEquals(1, Harness.intField("screenState"));
        type("72789626");
        // The full code moves the game to screen 8, its cheat message, which key 5 later leaves.
        Harness.waitFor("the cheat message", () -> Harness.intField("screenState") == 8);
        assertTrue(((Boolean) Harness.get(Party.class, game, "cheatEnabled")).booleanValue());
        Harness.key('5');
        Harness.waitFor("play", () -> Harness.intField("screenState") == 1);
        WorldState world = (WorldState) Harness.get(Party.class, game, "gameState");
        int cash = world.getCash();
        Harness.key('1');
        // The check allows for more cash than the cheat's 10000, since play keeps running
        // meanwhile.
        assertTrue(world.getCash() >= cash + 10000);
    }
}
