/*
 * Tests the play itself, each test starting from a fresh game on level 1 made by Phone.playing().
 * The phone places the player on a cell with standAt, holds keys for whole frames, and ticks
 * frames or ticks until a condition holds. The tests then read GameScreen's fields directly. Cells
 * are 16 pixels, so the cell at column c and row r is tileData[c + r * mapStride].
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Each job of the game, from a new game chosen in the menu and played with the keys. */
public class GameTest {
    Phone phone;
    GameScreen screen;

    @Before
    public void newGame() throws InterruptedException {
        // A new phone and game before every test, so what one test changes does not reach the
        // next.
        phone = Phone.playing();
        screen = phone.screen;
    }

    @Test
    public void newGameStandsOnTheGroundOfLevelOne() {
        assertEquals(1, screen.levelNumber);
        assertEquals(42, screen.mapStride);
        assertTrue(screen.onGround);
        // 13 * 16 + 1 = 209, one pixel into tile row 13.
        assertEquals(13 * 16 + 1, screen.cameraY);
        assertEquals(100, screen.health);
        assertEquals(4, screen.lives);
    }

    @Test
    public void keysMoveJumpAndAttack() {
        int x = screen.cameraX;
        phone.hold(Phone.RIGHT, 2);
        assertTrue(screen.cameraX > x);
        int y = screen.cameraY;
        // Key 2 held three frames lifts the camera; the landing must bring it back to the same
        // height.
        phone.hold('2', 3);
        assertTrue(screen.cameraY < y);
        phone.tickUntil(() -> screen.onGround);
        assertEquals(y, screen.cameraY);

        // The walker comes at the player, who swings at it when it is close.
        Monster monster = (Monster)screen.enemies.elementAt(0);
        phone.standAt(18, 12);
        // Waits until the walker is at most 16 pixels right of the player's x.
        phone.tickUntil(() -> monster.posX - screen.cameraX <= 16);
        assertEquals(30, monster.hitPoints);
        PrintStream out = System.out;
        // System.out is swapped for a buffer so the sound calls' output can be read, and restored
        // in the finally block even if a step fails.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            phone.hold('5', 1);
            phone.tick(1);
        } finally {
            System.setOut(out);
        }
        assertTrue(screen.hitSprite.isVisible());
        // One swing takes exactly attackDamage off the walker's 30 hit points.
        assertEquals(30 - screen.attackDamage, monster.hitPoints);
        // The hit tone sounds once.
        assertTrue(printed.toString().contains("tone 80 Hz 20 ms"));
        assertFalse(printed.toString().contains("looped"));
    }

    @Test
    public void itemsScoreHealGiveALifeAndTheAlternateForm() {
        phone.standAt(14, 12);
        phone.tick(1);
        assertEquals(10, screen.score);
        // The item's cell at column 14, row 12 of the 42-wide map is emptied.
        assertEquals(0, screen.tileData[14 + 12 * 42]);

        screen.health = 50;
        phone.standAt(21, 12);
        phone.tick(1);
        // 50 + 40 = 90.
        assertEquals(90, screen.health);

        // Every twentieth of these gives a life.
        screen.coinTicks = 18;
        phone.standAt(10, 12);
        phone.tick(1);
        assertEquals(4, screen.lives);
        phone.standAt(9, 12);
        phone.tick(1);
        assertEquals(5, screen.lives);

        phone.standAt(39, 12);
        phone.tick(1);
        assertFalse(screen.altMode);
        // The second one in a row pushes the timer past its limit.
        phone.standAt(40, 12);
        phone.tick(2);
        assertTrue(screen.altMode);
        assertEquals(24, screen.viewWidth);
        assertEquals(32, screen.viewHeight);
        // Sizes and damage of the alternate form.
        assertEquals(50, screen.attackDamage);
        // The form lasts until its timer falls back to the limit.
        phone.tickUntil(() -> !screen.altMode);
        // The timer stops exactly at TIMER_LIMIT, and viewHeight is back at 24 once the form ends.
        assertEquals(GameScreen.TIMER_LIMIT, screen.exitTimer);
        assertEquals(24, screen.viewHeight);
    }

    @Test
    public void aSwitchFillsItsRegion() {
        phone.standAt(36, 12);
        phone.tick(1);
        assertEquals(screen.doorOpenTile, screen.tileData[36 + 12 * 42]);
        // Column 37 is cleared at the switch's row and the row above it.
        assertEquals(0, screen.tileData[37 + 11 * 42]);
        assertEquals(0, screen.tileData[37 + 12 * 42]);
    }

    @Test
    public void aPlatformCarriesThePlayer() {
        Projectile platform = (Projectile)screen.platforms.elementAt(0);
        // Waits for the platform to be mid-run rightwards and out of its rest, more than 6 pixels
        // past its start.
        phone.tickUntil(() -> platform.direction == 1 && platform.pauseCounter == 0
                        && platform.currentX > platform.startX + 6);
        // Puts the player 2 pixels in, with the feet one pixel below currentY, as on the ground.
        screen.cameraX = platform.currentX + 2;
        screen.cameraY = platform.currentY + 1;
        phone.tick(1);
        assertTrue(screen.onPlatform);
        int x = screen.cameraX;
        int platformX = platform.currentX;
        phone.tick(4);
        // 12 pixels in 4 frames, 3 a frame, and the player moves just as far.
        assertEquals(12, platform.currentX - platformX);
        assertEquals(12, screen.cameraX - x);
        assertEquals(platform.currentY + 1, screen.cameraY);
        // At the far end it rests, then travels back.
        phone.tickUntil(() -> platform.pauseCounter > 0);
        assertEquals(-1, platform.direction);
        int end = platform.currentX;
        // One frame more than the rest lasts, so the platform must have started back.
        phone.tick(platform.restFrames + 1);
        assertTrue(platform.currentX < end);
    }

    @Test
    public void reachingTheExitLoadsTheNextLevelWithItsBonus() {
        // Jump up the steps to the ledge at the top left.
        for(int row = 12; row >= 9; row--) {
            final int feet = row * 16 + 1;
            screen.keyPressed('1');
            phone.tickUntil(() -> screen.levelNumber == 2 || screen.onGround && screen.cameraY == feet);
            screen.keyReleased('1');
        }
        phone.tickUntil(() -> screen.levelNumber == 2);
        // The level bonus takes the score from 0 to 500.
        assertEquals(500, screen.score);
        phone.tick(1);
        assertEquals(48, screen.mapStride);
        // Level two starts at column 44: 44 * 16 = 704.
        assertEquals(44 * 16, screen.cameraX);
    }

    @Test
    public void losingAllHealthCostsALifeAndRestartsTheLevel() {
        phone.standAt(27, 12);
        // Key 6 is held from column 27 until health runs out.
        screen.keyPressed('6');
        phone.tickUntil(() -> screen.health <= 0);
        screen.keyReleased('6');
        // The death costs one of the four lives.
        phone.tickUntil(() -> screen.lives == 3);
        phone.tick(1);
        assertEquals(1, screen.levelNumber);
        assertEquals(100, screen.health);
        // Back at level one's start column: 12 * 16 = 192.
        assertEquals(12 * 16, screen.cameraX);
        phone.tick(3);
        assertTrue(screen.onGround);
        assertEquals(13 * 16 + 1, screen.cameraY);
    }

    @Test
    public void losingTheLastLifeEndsTheGameAndKeepsTheScore() {
        // No lives left, and a pickup first so there is a score of 10 to keep.
        screen.lives = 0;
        phone.standAt(14, 12);
        phone.tick(1);
        phone.standAt(27, 12);
        screen.keyPressed('6');
        phone.tickUntil(() -> screen.levelDone);
        screen.keyReleased('6');
        phone.tick(1);
        // The pixel at (10, 10) of the frame drawn after the game ends.
        assertEquals(0x5a0a0a, pixel());
        phone.hold('5', 1);
        // Key 5 leaves the end screen, and returnToMenu puts the score in the table as "Level 1".
        assertEquals(1, phone.game.state);
        assertEquals(1, phone.game.areaCount);
        assertEquals("Level 1", phone.game.areaNames[0]);
        assertEquals(10, phone.game.areaScores[0]);
    }

    @Test
    public void theBossFallingEndsTheLastLevel() {
        phone.level(10);
        Monster boss = (Monster)screen.enemies.elementAt(0);
        assertEquals(8, boss.monsterType);
        phone.standAt(12, 12);
        phone.strike(boss);
        // A strike sends the boss into phase 2.
        assertEquals(2, boss.phase);
        phone.tickUntil(() -> screen.scrollState > 0);
        assertEquals(phone.game.textFor(249), screen.scrollText);
        phone.closeMessage();
        phone.tickUntil(() -> screen.levelDone);
        // Past the last level the number reads 11.
        assertEquals(11, screen.levelNumber);
        phone.tick(1);
        assertEquals(0x0a5a1e, pixel());
    }

    @Test
    public void zeroFiresABurstShotOnceTheMeterIsFull() {
        // A second walker on the first one's cell: the shot ends on the first it hits.
        Monster twin = new Monster(screen, 0, 24, 12);
        twin.setup();
        screen.enemies.addElement(twin);
        phone.hold('0', 1);
        // With an empty meter, key 0 fires nothing.
        assertEquals(0, screen.projectiles.size());
        // Above stage 2 the meter fills a little every frame.
        screen.stageNumber = 3;
        phone.tickUntil(() -> screen.burstMeter > GameScreen.TIMER_DISPLAY);
        Monster monster = (Monster)screen.enemies.elementAt(0);
        phone.standAt(18, 12);
        phone.tick(1);
        phone.hold('0', 1);
        assertEquals(1, screen.projectiles.size());
        // Firing empties the meter.
        assertEquals(0, screen.burstMeter);
        phone.tickUntil(() -> screen.projectiles.size() == 0);
        // At least 40 damage: 30 - 40 = -10.
        assertTrue(monster.hitPoints <= 30 - 40);
        // The twin keeps all 30, so the shot stopped at the first walker.
        assertEquals(30, twin.hitPoints);
    }

    @Test
    public void aNewGameAfterTheEndStartsAfresh() throws InterruptedException {
        // The first game ends with the burst meter full and the last level's countdown run out.
        screen.stageNumber = 3;
        phone.tickUntil(() -> screen.burstMeter > GameScreen.TIMER_DISPLAY);
        phone.level(10);
        // A countdown of 1 runs out on the next frame and ends the level.
        screen.countdown = 1;
        phone.tickUntil(() -> screen.levelDone);
        phone.tick(1);
        phone.hold('5', 1);
        assertEquals(1, phone.game.state);

        phone.newGame();
        // The new game starts with an empty meter, though the old one ended full.
        assertEquals(0, screen.burstMeter);
        Monster monster = (Monster)screen.enemies.elementAt(0);
        phone.standAt(18, 12);
        phone.tickUntil(() -> monster.posX - screen.cameraX <= 16);
        phone.hold('5', 1);
        phone.tick(1);
        assertTrue(screen.hitSprite.isVisible());
        // The hit sprite is back in the new game's overlay layer, so a hit shows.
        assertTrue(((Vector)screen.layers.elementAt(screen.overlayLayer))
                   .contains(screen.hitSprite));
        phone.level(10);
        phone.tick(1);
        assertEquals(10, screen.levelNumber);
        // Reaching level 10 in the new game does not carry over the old game's finished state.
        assertFalse(screen.levelDone);
    }

    @Test
    public void aWarpsMessageScrollsAndClosesAndTheAreaIsSaved() {
        phone.level(2);
        phone.standAt(4, 12);
        phone.tick(1);
        // Standing on cell (4, 12) of level two opens text 231.
        assertEquals(phone.game.textFor(231), screen.scrollText);
        // Waits until the message has scrolled in to three pixels above hudHeight.
        phone.tickUntil(() -> screen.scrollY >= screen.hudHeight - 3);
        phone.hold('8', 1);
        // Key 8 scrolls one line down and key 2 back up; key 5 closes the message.
        assertEquals(1, screen.scrollLine);
        phone.hold('2', 1);
        assertEquals(0, screen.scrollLine);
        phone.hold('5', 1);
        assertEquals(0, screen.scrollState);
        // Closing it wrote a save to record 1, whose first byte is 1.
        assertEquals(1, phone.game.loadSaveData(1)[0]);
    }

    @Test
    public void levelThreesGateNeedsStageTwoAndSavesTheAreaReached() {
        phone.level(3);
        screen.stageNumber = 1;
        phone.standAt(22, 63);
        phone.tick(1);
        assertEquals(3, screen.levelNumber);
        // Below stage 2, the gate at cell (22, 63) sends the player back to the level's start and
        // shows text 302.
        assertEquals(screen.startX, screen.cameraX);
        assertEquals(phone.game.textFor(302), screen.scrollText);
        phone.closeMessage();

        screen.stageNumber = 2;
        phone.standAt(22, 63);
        // Two frames: one to pass the gate and one to load level four.
        phone.tick(2);
        assertEquals(4, screen.levelNumber);
        // The area reached is kept as the "area" preference.
        assertEquals("4", phone.game.getPref("area"));
        // Every third level also gives a life.
        assertEquals(5, screen.lives);
    }

    int pixel() {
        // Reads one ARGB pixel at (10, 10) of the frame image and masks off the alpha.
        int[] rgb = new int[1];
        phone.frame.getRGB(rgb, 0, 1, 10, 10, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
