/*
 * Tests every level's map and the rules it relies on: sizes and starts, stage gains from gems,
 * crumbling floors, deadly tiles, pickups, monster contact and stomps. It also covers the events
 * of levels 4, 5, 8 and 9. Each test starts a fresh game and moves between levels with
 * phone.level. Cells are read as tileData[column + row * width], using that level's width.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The level files, and the rules of cells, pickups and monsters that the levels rest on. */
public class LevelsTest {
    /**
     * Indexed by level minus one, in cells. Heights become mapHeight at 16 pixels a cell, and
     * start columns become startX.
     */
    static final int[] WIDTH = {42, 48, 26, 40, 60, 50, 58, 40, 70, 30};
    static final int[] HEIGHT = {16, 16, 66, 50, 16, 16, 25, 16, 18, 16};
    static final int[] START_COLUMN = {12, 44, 2, 34, 2, 2, 2, 2, 2, 2};
    Phone phone;
    GameScreen screen;

    @Before
    public void newGame() throws InterruptedException {
        phone = Phone.playing();
        screen = phone.screen;
    }

    @Test
    public void everyLevelLoadsToItsSizeWithItsStartOnTheGround() {
        // All ten levels load in one game, one after another.
        for(int n = 1; n <= 10; n++) {
            phone.level(n);
            assertEquals(WIDTH[n - 1], screen.mapStride);
            assertEquals(HEIGHT[n - 1] * 16, screen.mapHeight);
            assertEquals(START_COLUMN[n - 1] * 16, screen.startX);
            // Three frames let the player settle; startY + 1 is where the feet rest.
            phone.tick(3);
            assertTrue("level " + n, screen.onGround);
            assertEquals(screen.startY + 1, screen.cameraY);
            assertEquals(n, screen.levelNumber);
        }
    }

    @Test
    public void sixGemsThenElevenMoreRaiseTheStage() {
        // Holding key 6 from level one's start walks over its first six gems, and the stage
        // message ends the wait.
        screen.keyPressed('6');
        phone.tickUntil(() -> screen.scrollState > 0);
        screen.keyReleased('6');
        assertEquals(1, screen.stageNumber);
        assertEquals("Stage 1 reached: you grow stronger.", screen.scrollText);
        // Stage 1 raises attackDamage to 15.
        assertEquals(15, screen.attackDamage);
        phone.closeMessage();

        int[][] gems = {{2, 7, 12}, {2, 10, 12}, {2, 30, 12}, {2, 40, 12}, {2, 35, 11}, {2, 37, 11},
                        {3, 10, 3}, {3, 20, 8}, {3, 5, 13}, {3, 15, 18}, {3, 4, 23}};
        for(int i = 0; i < gems.length; i++) {
            if(screen.levelNumber != gems[i][0]) {
                phone.level(gems[i][0]);
            }
            // Still stage 1 before each of the eleven, so only the last one raises it.
            assertEquals(1, screen.stageNumber);
            phone.standAt(gems[i][1], gems[i][2]);
            phone.tick(1);
        }
        assertEquals(2, screen.stageNumber);
    }

    @Test
    public void crumblingTilesGiveWayAndComeBackWhenTheLevelRestarts() {
        phone.level(2);
        // The floor cell under column 31 on level two, which is 48 wide.
        int cell = 31 + 13 * 48;
        assertEquals(screen.animMin, screen.tileData[cell]);
        phone.standAt(31, 12);
        phone.tickUntil(() -> screen.tileData[cell] == 0);
        // Falling through costs a life, and the restart puts the tile back.
        phone.tickUntil(() -> screen.lives == 3);
        phone.tick(1);
        assertEquals(screen.animMin, screen.tileData[cell]);
    }

    @Test
    public void lavaSpikesAndHazardTilesKill() {
        // Level, column and row of a tile of each deadly kind.
        int[][] deadly = {{2, 38, 12}, {5, 29, 12}, {6, 20, 12}};
        for(int i = 0; i < deadly.length; i++) {
            phone.level(deadly[i][0]);
            phone.standAt(deadly[i][1], deadly[i][2]);
            phone.tickUntil(() -> screen.health <= 0);
            assertEquals(GameScreen.STATE_DEAD, screen.playerState);
        }
    }

    @Test
    public void boostHealAndFreezePickups() {
        // Boost: lighter gravity, so a jump rises higher.
        phone.level(6);
        // Jump height is measured before taking the boost at (26, 12).
        int jump = jumpHeight();
        phone.standAt(26, 12);
        phone.tick(1);
        assertTrue(screen.speedBoost > 0);
        assertTrue(jumpHeight() > jump);

        phone.level(3);
        screen.health = 50;
        phone.standAt(10, 58);
        phone.tick(1);
        // The pickup at (10, 58) on level three heals 20.
        assertEquals(70, screen.health);

        // The archer turns to the player and shoots; freeze ends every monster on screen.
        phone.level(2);
        Monster archer = (Monster)screen.enemies.elementAt(1);
        assertEquals(2, archer.monsterType);
        phone.standAt(11, 12);
        // Health is refilled each frame so the player outlives the arrows. The loop fails after
        // 300 frames and ends once the archer is visible and a third monster, its arrow, exists.
        for(int i = 0; !archer.visible || screen.enemies.size() < 3; i++) {
            assertTrue(i < 300);
            screen.health = 100;
            phone.tick(1);
        }
        Monster arrow = (Monster)screen.enemies.lastElement();
        assertEquals(4, arrow.monsterType);
        // Cell (12, 12) holds the freeze pickup.
        phone.standAt(12, 12);
        phone.tick(1);
        assertEquals(2, archer.phase);
        // The freeze puts the archer in phase 2 and the arrow in phase 2 or later.
        assertTrue(arrow.phase >= 2);
    }

    @Test
    public void monstersAreSetUpWhenTheirDeathSheetsAreMissing() {
        // Setting 612 asks for the death sheets, and none ship.
        screen.deathSpritesEnabled = true;
        phone.level(2);
        for(int i = 0; i < screen.enemies.size(); i++) {
            Monster monster = (Monster)screen.enemies.elementAt(i);
            // Each keeps its type's full hit points.
            assertEquals(Monster.hitPointsTable[monster.monsterType], monster.hitPoints);
        }
    }

    @Test
    public void touchingAMonsterHurtsAndLandingOnASmallOneEndsIt() {
        Monster monster = (Monster)screen.enemies.elementAt(0);
        // Its patrol ends at the step of floor tiles in its row.
        assertEquals(11 * 16, monster.leftLimit);
        phone.standAt(21, 12);
        phone.tickUntil(() -> monster.hitPoints < 30);
        // Contact costs the player 10 and the walker 4, taking it from 30 to 26.
        assertEquals(90, screen.health);
        assertEquals(26, monster.hitPoints);

        int score = screen.score;
        // The player's feet are 2 pixels over the walker, falling at 4 a frame.
        screen.cameraX = monster.posX;
        screen.cameraY = monster.posY - 2;
        screen.velocityY = 4;
        screen.onGround = false;
        phone.tick(1);
        assertEquals(3, monster.phase);
        // The stomp ends the walker in phase 3 and adds 25, at no cost in health.
        assertEquals(score + 25, screen.score);
        assertEquals(90, screen.health);
    }

    @Test
    public void onLevelFourTheSpikesRiseAndWhatIsTakenStaysGone() {
        phone.level(4);
        int cols = 40;
        // A gem is taken up by the exit, where the spikes are far below.
        int gem = 0;
        // First cell in row-major order that holds tile 34.
        while(screen.tileData[gem] != 34) {
            gem++;
        }
        phone.standAt(gem % cols, gem / cols);
        phone.tick(1);
        assertEquals(0, screen.tileData[gem]);

        phone.tick(30);
        // With 40 columns, after 30 frames row 48 is deadly with tile 39 below it, and row 47 is
        // still clear. After 30 more, row 47 is deadly too.
        assertTrue(deadly(screen.tileData[39 + 48 * cols]));
        assertEquals(39, screen.tileData[39 + 49 * cols]);
        assertFalse(deadly(screen.tileData[39 + 47 * cols]));
        phone.tick(30);
        assertTrue(deadly(screen.tileData[39 + 47 * cols]));

        // A drifter falls too; after a death both stay gone.
        Monster drifter = (Monster)screen.enemies.elementAt(0);
        int drifters = screen.enemies.size();
        phone.strike(drifter);
        phone.tickUntil(() -> screen.enemies.indexOf(drifter) == -1);
        // 100 damage kills the player at once.
        screen.damage(100);
        phone.tickUntil(() -> screen.lives == 3);
        phone.tick(1);
        assertEquals(0, screen.tileData[gem]);
        // After the restart the gem and the drifter are both still gone.
        assertEquals(drifters - 1, screen.enemies.size());
    }

    @Test
    public void onLevelFiveAMonsterComesBack() {
        phone.level(5);
        Monster walker = (Monster)screen.enemies.elementAt(0);
        phone.standAt(14, 12);
        phone.strike(walker);
        // Striking the walker leaves one spawner, which empties when the walker comes back.
        assertEquals(1, screen.spawners.size());
        phone.tickUntil(() -> screen.spawners.size() == 0);
        Monster back = (Monster)screen.enemies.lastElement();
        assertEquals(0, back.monsterType);
        // It returns as a fresh walker: type 0 with 30 hit points.
        assertEquals(30, back.hitPoints);
    }

    @Test
    public void theSummonersFallOpensTheWall() {
        phone.level(8);
        Monster summoner = (Monster)screen.enemies.elementAt(0);
        assertEquals(7, summoner.monsterType);
        phone.standAt(21, 12);
        phone.strike(summoner);
        // Column 33, rows 7 to 12, of the 40-wide level is cleared, while row 6 keeps its wall
        // tile.
        for(int row = 7; row <= 12; row++) {
            assertEquals(0, screen.tileData[33 + row * 40]);
        }
        assertEquals(screen.wallMin, screen.tileData[33 + 6 * 40]);
    }

    @Test
    public void onLevelNineTheColumnsFall() {
        phone.level(9);
        // Every third frame one pair of columns moves down a row, the ceiling coming with it.
        phone.tickUntil(() -> fallen() > 0);
        // One pair of columns means two fallen cells.
        assertEquals(2, fallen());
        int col = 1;
        // Scans row 2 of the 70-wide map from column 1 to the first non-empty cell.
        while(screen.tileData[col + 2 * 70] == 0) {
            col++;
        }
        // The pair starts on an even column, and its partner at col + 1 is wall too.
        assertEquals(0, col % 2);
        assertEquals(screen.wallMin, screen.tileData[col + 1 + 2 * 70]);
        // The floor under that pair is one row lower.
        assertTrue(screen.tileData[col + 14 * 70] > screen.solidMax || screen.tileData[col + 14 * 70] == 0);
        // Tile 1 now sits at row 15 under the pair.
        assertEquals(1, screen.tileData[col + 15 * 70]);
    }

    /** Cells of row 2 that the ceiling has come down to. */
    int fallen() {
        int cells = 0;
        // Columns 1 to 68 only, leaving out the two edge columns.
        for(int col = 1; col < 69; col++) {
            if(screen.tileData[col + 2 * 70] == screen.wallMin) {
                cells++;
            }
        }
        return cells;
    }

    boolean deadly(byte cell) {
        // Deadly means inside the spike range, both ends included.
        return cell >= screen.spikeMin && cell <= screen.spikeMax;
    }

    int jumpHeight() {
        int ground = screen.cameraY;
        int top = ground;
        phone.hold('2', 1);
        // The first frame skips the ground check, since the player is still on the ground. The
        // loop stops on landing or after 30 frames, and the result is in pixels.
        for(int i = 0; i < 30 && (i == 0 || !screen.onGround); i++) {
            top = Math.min(top, screen.cameraY);
            phone.tick(1);
        }
        return ground - top;
    }
}
