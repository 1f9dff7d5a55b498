/*
 * Checks GameStage movement and mechanism rules by adding cells with put and pressing one
 * direction through the canvas flags, so steps reports whether checkMove began a step. Later tests
 * call useSkill, finishStage, TileMap and GameUtil directly and read what they change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

// The stage rules on the game's own GameStage, joined to its GameCanvas2 and stage 1's map
// (an 11x9 room walled round, its start on the left edge at (0,4), a wall at (0,3)).
public class RulesTest {
    private GameStage stage;
    private GameCanvas2 canvas;

    @Before
    public void setUp() {
        // A fresh stage per test keeps visibility and flags from leaking between tests; score is
        // static, so it is replaced too.
        stage = new GameStage();
        canvas = new GameCanvas2();
        stage.canvas = canvas;
        stage.tileMap = new TileMap("map1.sce", "map0");
        stage.heroSprite = new Sprite("/tangseng.sprite", null);
        stage.objects = new Cell[0];
        GameStage.score = new IntroDrawer();
    }

    /**
     * Tile (4,4) becomes pixels (64,64); the cell is appended by copying into an array one slot
     * longer.
     */
    private Cell put(int type, int x, int y, boolean visible) {
        Cell c = new Cell();
        c.type = (byte) type;
        c.posX = x * 16;
        c.posY = y * 16;
        c.visible = visible;
        Cell[] more = new Cell[stage.objects.length + 1];
        System.arraycopy(stage.objects, 0, more, 0, stage.objects.length);
        more[stage.objects.length] = c;
        stage.objects = more;
        return c;
    }

    // Puts the hero on (x,y) and asks the stage whether the key starts a step
    private boolean steps(int key, int x, int y) {
        stage.heroSprite.posX = x * 16;
        stage.heroSprite.posY = y * 16;
        // Clears old flags so a step begun by an earlier call cannot make this one report true.
        stage.movingDown = stage.movingUp = stage.movingLeft = stage.movingRight = false;
        canvas.moveUp = key == GameHost.UP;
        canvas.moveDown = key == GameHost.DOWN;
        canvas.moveLeft = key == GameHost.LEFT;
        canvas.moveRight = key == GameHost.RIGHT;
        stage.checkMove();
        return stage.movingDown || stage.movingUp || stage.movingLeft || stage.movingRight;
    }

    @Test
    public void wallsAndTheMapsSideEdgesBlock() {
        // Left from the start runs off the side edge, up meets the wall at (0,3), and up from
        // (5,1) meets the top border.
        assertFalse(steps(GameHost.LEFT, 0, 4));
        assertFalse(steps(GameHost.UP, 0, 4));
        assertFalse(steps(GameHost.UP, 5, 1));
        assertTrue(steps(GameHost.RIGHT, 0, 4));
        assertTrue(stage.movingRight);
        assertTrue(steps(GameHost.DOWN, 5, 1));
        assertTrue(stage.movingDown);
    }

    @Test
    public void turnstilesLockOneWayAndTurnWhenLeftTheOtherWay() {
        // Hidden, it refuses up, passes left and shows; shown, it refuses left, passes up and
        // hides.
        Cell t = put(1, 4, 4, false);
        assertFalse(steps(GameHost.UP, 4, 4));
        assertTrue(steps(GameHost.LEFT, 4, 4));
        assertTrue(t.visible);
        assertFalse(steps(GameHost.LEFT, 4, 4));
        assertTrue(steps(GameHost.UP, 4, 4));
        assertFalse(t.visible);

        Cell u = put(5, 6, 4, false);
        assertTrue(steps(GameHost.UP, 6, 4));
        assertTrue(u.visible);
        assertFalse(steps(GameHost.UP, 6, 4));
    }

    @Test
    public void enteringATurnstileCellTurnsIt() {
        // Entering from below shows the cell; entering it from the left at (3,4) hides it again.
        Cell t = put(3, 4, 4, false);
        assertTrue(steps(GameHost.UP, 4, 5));
        assertTrue(t.visible);
        assertTrue(steps(GameHost.RIGHT, 3, 4));
        assertFalse(t.visible);
    }

    @Test
    public void switchesFlipEveryGateAndClosedGatesBlock() {
        Cell gate = put(14, 6, 6, false);
        Cell wall = put(26, 4, 3, true);
        Cell lever = put(27, 4, 4, false);
        // Before the lever, the steps at (6,6) and (4,2) are refused; a step up off the lever's
        // cell shows it and flips both cells, and a step down flips them back.
        assertFalse(steps(GameHost.UP, 6, 6));
        assertFalse(steps(GameHost.DOWN, 4, 2));
        assertTrue(steps(GameHost.UP, 4, 4));
        assertTrue(lever.visible);
        assertTrue(gate.visible);
        assertFalse(wall.visible);
        assertTrue(steps(GameHost.UP, 6, 6));
        assertTrue(steps(GameHost.DOWN, 4, 2));
        assertTrue(steps(GameHost.DOWN, 4, 4));
        assertFalse(lever.visible);
        assertFalse(gate.visible);
    }

    @Test
    public void aCollapsingFloorCanBeCrossedOnce() {
        Cell floor = put(13, 4, 4, false);
        // Leaving the cell to the right shows it, after which entering it from (3,4) is refused.
        assertTrue(steps(GameHost.RIGHT, 3, 4));
        assertTrue(steps(GameHost.RIGHT, 4, 4));
        assertTrue(floor.visible);
        assertFalse(steps(GameHost.RIGHT, 3, 4));
    }

    @Test
    public void theSkillNeedsAMechanismInFront() {
        // With only a cell at (6,6), away from the hero on (2,4), the skill sets blocked and keeps
        // 10 steps.
        GameStage.score.setStep(10);
        stage.heroSprite.setAction(7);
        stage.heroSprite.posX = 2 * 16;
        stage.heroSprite.posY = 4 * 16;
        put(5, 6, 6, false);
        stage.useSkill();
        assertTrue(stage.blocked);
        assertFalse(stage.skillScrollOn);
        assertEquals(10, GameStage.score.getStep());

        // Cleared so assertFalse checks this call alone; a cell beside the hero on (3,4) opens the
        // scroll and costs 7 steps.
        stage.blocked = false;
        put(19, 3, 4, false);
        stage.useSkill();
        assertTrue(stage.skillScrollOn);
        assertFalse(stage.blocked);
        assertEquals(3, GameStage.score.getStep());
    }

    @Test
    public void finishingKeepsTheBestTimeUnlocksTheNextAndTheLastEnds() {
        // Lower energy keeps the stored 200, stage 4 becomes 1, pendingState 12; a later 250
        // replaces it.
        stage.stageIndex = 3;
        stage.stageUnlocked[3] = 200;
        stage.energy = 150;
        stage.finishStage();
        assertEquals(200, stage.stageUnlocked[3]);
        assertEquals(1, stage.stageUnlocked[4]);
        assertEquals(12, GameStage.pendingState);
        stage.energy = 250;
        stage.finishStage();
        assertEquals(250, stage.stageUnlocked[3]);

        stage.stageIndex = 25;
        stage.energy = 10;
        stage.finishStage();
        assertEquals(10, stage.stageUnlocked[25]);
        assertTrue(stage.endFlag);
    }

    // A map name that the file lacks leaves the map unready: painting it draws nothing
    @Test
    public void aMapNameNotInTheFileIsNotPainted() {
        // Passes as long as paint returns without throwing on its null argument.
        new TileMap("map1.sce", "map9").paint(null);
    }

    @Test
    public void randomIndexAndExtractBetweenKeepToTheirArguments() {
        // Fifty draws, since one could pass by chance; each must be below 2.
        for (int i = 0; i < 50; i++) {
            assertTrue(GameUtil.randomIndex(2) < 2);
        }
        // "b" lies between the first "!!" and the next, searching from 0.
        assertEquals("b", GameUtil.extractBetween("a!!b!!c", "!!", "!!", 0));
    }
}
