import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped r0, l0 and m load through the game's own readers. */
public class DataFilesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // The game waits at the sound question, so its own menu scene is not running yet.
        Harness.start("party.jad");
    }

    @Test
    public void loaderGivesTextsImagesAndSprites() {
        assertEquals("Yes", ResourceLoader.getString(9));
        assertEquals("Bonus: 50", ResourceLoader.getFormattedString(141, new String[] {"50"}));
        assertNotNull(ResourceLoader.loadImage(0));
        assertNull(ResourceLoader.getString(-1));
        assertNull(ResourceLoader.loadBytes(-1));
        SpriteAnimation digits = new SpriteAnimation(0, 236);
        digits.setFrame(9);
        assertEquals(3, digits.getCollisionBoxes().length);
    }

    @Test
    public void menuRowsLeadToTheirSteps() throws Exception {
        // Play hands over to the game, High scores to the scores scene with int 11 set.
        assertEquals(1, selectRow(0));
        assertEquals(2, selectRow(1));
        assertEquals(1, GameData.getIntValue(11));
        // Help is a paged text and Info a text panel, both scenes of the menu.
        selectRow(4);
        assertEquals(8, GameData.getSceneId());
        selectRow(5);
        assertEquals(9, GameData.getSceneId());
        // The sound row cycles int 3 between on (0) and off (1).
        selectRow(2);
        assertEquals(1, GameData.getIntValue(3));
        // Exit asks for stage 4, the end of the program.
        assertEquals(4, selectRow(7));
    }

    @Test
    public void mainMenuHidesTheBuyRowInTheFullGame() throws Exception {
        ScriptScreen menu = new ScriptScreen(Harness.canvas);
        menu.tick(0, 0);
        assertEquals(8, Harness.get(MessageBox.class, null, "itemCount"));
    }

    /** Builds the main menu from m, selects a row with fire and returns the stage it asks for. */
    private static int selectRow(int row) throws Exception {
        GameData.setStage(0);
        ScriptScreen menu = new ScriptScreen(Harness.canvas);
        menu.tick(0, 0);
        GameData.selectedRow = row;
        menu.keyPressed('5', 0);
        menu.tick(0, 0);
        menu.applyPendingStage();
        return GameData.getStage();
    }
}
