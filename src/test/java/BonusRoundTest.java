import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The radar round's rules, driven through Party's own key handling and phase updates while the
 * menu is the current scene, so the game thread does not tick the round meanwhile.
 */
public class BonusRoundTest {
    static Party game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Harness.startToMenu("party.jad");
        // Visiting the select screen builds the game's world and commands; back at the menu the
        // round's assets are loaded as the loading bar does.
        Harness.key('5');
        Harness.waitFor("the select screen", () -> Harness.intField("screenState") == 7);
        Harness.key(-7);
        Harness.waitFor("the menu", () -> GameData.getStage() == 0);
        Harness.call(game, "loadAssets");
    }

    /** A fresh round in its battle phase, with one parked target of the kind under the line. */
    private static void roundWithTargetUnderTheLine(int kind) throws Exception {
        Harness.call(game, "initState");
        Harness.set(Party.class, game, "screenState", Integer.valueOf(10));
        Harness.set(Party.class, game, "subState", Integer.valueOf(1));
        Harness.set(Party.class, game, "phase", Integer.valueOf(2));
        Harness.set(Party.class, game, "radarAngle", Integer.valueOf(0));
        Harness.call(game, "spawnSprite", Integer.valueOf(kind));
        ((int[][]) Harness.get(Party.class, game, "spriteSlot"))[kind][0] = 0;
        ((int[][]) Harness.get(Party.class, game, "spriteVX"))[kind][0] = 0;
        ((int[][]) Harness.get(Party.class, game, "spriteVY"))[kind][0] = 0;
    }

    private static int field(String name) {
        return Harness.intField(name);
    }

    @Test
    public void runningRoundIsNotCoveredByItsIntroPanel() throws Exception {
        roundWithTargetUnderTheLine(2);
        // The intro panel had unfolded; the paint draws it while blinkCounter is above 0.
        Harness.set(Party.class, game, "blinkCounter", Integer.valueOf(500));
        game.tick(40, 0);
        assertEquals(1, field("subState"));
        assertEquals(0, field("blinkCounter"));
    }

    @Test
    public void hitOnAScoringTargetAddsFiftyShiftedByTheLevel() throws Exception {
        roundWithTargetUnderTheLine(2);
        Harness.set(Party.class, game, "multiplierLevel", Integer.valueOf(2));
        game.keyPressed('5', Canvas.FIRE);
        assertEquals(200, field("bonusScore"));
    }

    @Test
    public void hitOnABombCostsFiveHundredAndResetsTheLevels() throws Exception {
        roundWithTargetUnderTheLine(0);
        Harness.set(Party.class, game, "bonusScore", Integer.valueOf(800));
        Harness.set(Party.class, game, "speedLevel", Integer.valueOf(2));
        Harness.set(Party.class, game, "multiplierLevel", Integer.valueOf(3));
        game.keyPressed('5', Canvas.FIRE);
        assertEquals(300, field("bonusScore"));
        assertEquals(0, field("speedLevel"));
        assertEquals(0, field("multiplierLevel"));
    }

    @Test
    public void roundScoreReachesCashAndPlayResumes() throws Exception {
        roundWithTargetUnderTheLine(2);
        WorldState world = (WorldState) Harness.get(Party.class, game, "gameState");
        int cash = world.getCash();
        Harness.set(Party.class, game, "bonusScore", Integer.valueOf(450));
        Harness.set(Party.class, game, "phase", Integer.valueOf(3));
        Harness.call(game, "tickBonusRound", Integer.valueOf(2000), Integer.valueOf(0));
        assertEquals(cash + 450, world.getCash());
        assertEquals(2, field("subState"));
        Harness.call(game, "tickBonusRound", Integer.valueOf(40), Integer.valueOf(1));
        assertEquals(1, field("screenState"));
    }
}
