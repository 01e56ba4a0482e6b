/**
 * Acts on the keys pressed in play once the cheat code has been entered: each cheat key hands
 * one world hook a boost. Keys without a cheat do nothing.
 */
public final class CheatHandler {
    private final WorldState world;

    public CheatHandler(WorldState world) {
        this.world = world;
    }

    /**
     * Key 1 adds cash (more on the harder slots), key 2 fills the fireworks energy and key 3
     * lifts the stress cap.
     */
    public void handleKey(int keyCode, int difficulty) {
        switch (keyCode) {
            case '1':
                world.addCash(10000 * (difficulty + 1));
                break;
            case '2':
                world.setEnergy(100);
                break;
            case '3':
                world.disableCaps();
                break;
            default:
                break;
        }
    }
}
