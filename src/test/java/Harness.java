import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the game in MicroEmulator without a window, as the README's start does with a window,
 * and drives it through the canvas as a player would: soft keys -6 / -7, arrows and fire.
 */
final class Harness {
    static Party game;
    static MenuCanvas canvas;

    private Harness() {
    }

    /** Starts the MIDlet from the descriptor and waits for the sound question's Yes. */
    static Party start(String jad) throws Exception {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "Party", "--propertiesjad", jad});
        waitFor("the MIDlet", () -> GameMIDlet.getInstance() != null && ((GameMIDlet) GameMIDlet.getInstance()).state == -3);
        game = (Party) GameMIDlet.getInstance();
        canvas = (MenuCanvas) get(GameMIDlet.class, game, "canvas");
        waitFor("the sound question", () -> "Yes".equals(label(true)));
        return game;
    }

    /** Answers the sound question, skips the intro and waits for the main menu. */
    static Party startToMenu(String jad) throws Exception {
        start(jad);
        key(-6);
        waitFor("the intro's skip command", () -> "Skip".equals(label(true)));
        key(-6);
        waitFor("the main menu", Harness::atMenu);
        return game;
    }

    /** The main menu takes keys: stage 0, with the menu script's own command on the left soft key. */
    static boolean atMenu() throws Exception {
        Object left = get(MenuCanvas.class, canvas, "leftCommand");
        Object[] commands = (Object[]) get(ScriptScreen.class, null, "commands");
        return GameData.getStage() == 0 && commands != null && java.util.Arrays.asList(commands).contains(left);
    }

    /**
     * From the main menu: Start (the first row), the select screen, Start again, the how-to-play
     * pages of a first game read to their end, then play.
     */
    static void startGame() throws Exception {
        key('5');
        waitFor("the select screen", () -> intField("screenState") == 7 && intField("cooldown") <= 0);
        key('5');
        waitFor("the pages or play", () -> intField("screenState") == 1 || intField("idleCounter") > 500);
        while (intField("screenState") == 7) {
            key('5');
        }
        waitFor("play", () -> intField("screenState") == 1);
    }

    /** Leaves the game in play as a player does: the pause menu, its Menu command, then Yes. */
    static void leaveGame() throws Exception {
        key(-7);
        waitFor("the pause menu", () -> intField("screenState") == 6 && "Menu".equals(label(false)));
        key(-7);
        key(-6);
        waitFor("the main menu", Harness::atMenu);
    }

    /** In play: fire shows the action bar, fire on its first card opens the shop. */
    static void openShop() throws Exception {
        key('5');
        waitFor("the action bar", () -> "Back".equals(label(false)));
        key('5');
        waitFor("the shop", () -> intField("screenState") == 2 && intField("blinkCounter") >= 500);
    }

    /** In play, with the mood at the last mission and the cash for a venue: buys the shop's last row. */
    static void buyLastRowAtLastMission() throws Exception {
        WorldState world = (WorldState) get(Party.class, game, "gameState");
        world.addCash(30000);
        set(Party.class, game, "missionIndex", Integer.valueOf(3));
        set(WorldState.class, world, "stress", Integer.valueOf(800 << 8));
        openShop();
        key('2');
        key('5');
    }

    static void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** The label on the left or right soft key. */
    static String label(boolean left) {
        try {
            Object command = get(MenuCanvas.class, canvas, left ? "leftCommand" : "rightCommand");
            return command == null ? null : ((javax.microedition.lcdui.Command) command).getLabel();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int intField(String name) {
        try {
            return ((Integer) get(Party.class, game, name)).intValue();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
