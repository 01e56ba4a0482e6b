import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The turn's random event (command 13): one draw over the weights of the event table. */
public class WorldStateTest {
    @Test
    public void theRandomEventIsDrawnFromEveryPick() throws Exception {
        WorldState world = new WorldState(1, new int[0]);
        // One entry of weight 1: every draw picks it.
        Harness.set(WorldState.class, null, "eventTable", new int[][] {{4, 1, 0, 0}});
        Harness.set(WorldState.class, null, "eventParams", new int[][] {{30, 3}});
        Harness.call(world, "enqueue", 13, 0);
        assertEquals(13, world.advanceTurn()[0]);
        // The event queued by the draw comes out on the next turn.
        assertEquals(30, world.advanceTurn()[0]);
    }
}
