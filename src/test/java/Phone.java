import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the game as the phone does, in MicroEmulator run headless in this JVM, and plays it
 * with the phone's keys.
 */
class Phone {
    /**
     * Game keys use these negative codes; number keys are passed as their characters, such as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;
    static final String JAD = "target/game.jad";
    GameData game;
    GameScreen screen;
    /**
     * Off-screen 176 x 220 image that tick paints into.
     */
    Image frame = Image.createImage(176, 220);

    /** Starts the MIDlet and waits for its menu. */
    static Phone start(String... options) {
        Phone phone = launch(options);
        waitFor(() -> phone.game.state == 1);
        return phone;
    }

    /** Starts the MIDlet and waits until it has made its screen. */
    static Phone launch(String... options) {
        // Options come first, then the fixed flags. The JAD path and the MIDlet class name come
        // last.
        String[] args = new String[options.length + 4];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--usesystemclassloader";
        args[options.length + 1] = "--propertiesjad";
        args[options.length + 2] = JAD;
        args[options.length + 3] = "GameData";
        // Without this, a second launch in the same JVM could pick up the earlier MIDlet, which is
        // still registered.
        final Object previous = MIDletBridge.getCurrentMIDlet();
        Thread emulator = new Thread(() -> Headless.main(args));
        // Daemon, so a running emulator never keeps the JVM alive after the tests.
        emulator.setDaemon(true);
        emulator.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameData
                && MIDletBridge.getCurrentMIDlet() != previous);
        Phone phone = new Phone();
        phone.game = (GameData)MIDletBridge.getCurrentMIDlet();
        // A state of 0 or above means the MIDlet has started, so the screen field is read only
        // after that.
        waitFor(() -> phone.game.state >= 0);
        phone.screen = phone.game.screen;
        return phone;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s, and fails the test on timeout.
        long end = System.currentTimeMillis() + 10000;
        while(!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses and releases a key through the emulator's display, as the keypad does. */
    void key(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
        try {
            // Gives the MIDlet's own threads time to act on the key before the next one.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the menu, selects command p and confirms it. */
    void choose(int p) {
        if(!screen.started) {
            key(FIRE);
        }
        // p must be a menu index that RIGHT reaches; otherwise this never returns.
        while(screen.selectedIndex != p) {
            key(RIGHT);
        }
        key(FIRE);
    }

    /** Starts the MIDlet and a new game from its menu. */
    static Phone playing() throws InterruptedException {
        Phone phone = start();
        phone.newGame();
        return phone;
    }

    /**
     * Chooses New game in the menu, then stops the game's own loop so that the test steps it one
     * frame at a time with tick.
     */
    void newGame() throws InterruptedException {
        choose(GameData.NEW_GAME);
        waitFor(() -> game.state == 2 && screen.gameThread != null);
        Thread loop = screen.gameThread;
        // A null gameThread ends the loop, and join waits until it has ended.
        screen.gameThread = null;
        loop.join();
        tick(2);
    }

    /** One frame of the game loop: update, then paint. */
    void tick(int frames) {
        for(int i = 0; i < frames; i++) {
            // A fixed interval keeps every step the same, whatever the wall clock says.
            screen.update(screen.frameInterval);
            screen.paint(frame.getGraphics());
        }
    }

    /** Frames until the condition holds, at most 300. */
    void tickUntil(BooleanSupplier condition) {
        for(int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("not within 300 frames", i < 300);
            tick(1);
        }
    }

    /** Loads level n, as the game does when a level is finished. */
    void level(int n) {
        screen.levelNumber = n;
        // The next update loads levelNumber.
        screen.levelPending = true;
        tick(1);
    }

    /** Puts the player, facing right, on the ground below the cell at column col, row row. */
    void standAt(int col, int row) {
        screen.facing = 1;
        screen.velocityX = 0;
        screen.velocityY = 0;
        screen.onGround = true;
        // Cells are 16 pixels. For column 3, row 4: cameraX 50 and cameraY 81, one pixel into the
        // row below.
        screen.cameraX = col * 16 + 2;
        screen.cameraY = (row + 1) * 16 + 1;
    }

    /** Waits for the message panel to open, then closes it with 5. */
    void closeMessage() {
        tickUntil(() -> screen.scrollY >= screen.hudHeight - 3);
        hold('5', 1);
        tickUntil(() -> screen.scrollY <= 0);
    }

    /**
     * Keeps the monster one hit from its end, so that only a swing ends it, and swings at it with
     * 7 or 9 once it is well inside the reach of a swing.
     */
    void strike(Monster monster) {
        for(int i = 0; monster.phase < 2; i++) {
            assertTrue(i < 300);
            // Hit points equal to one swing's damage mean that any landed swing ends the monster;
            // health is refilled so the player lasts.
            monster.hitPoints = screen.attackDamage;
            screen.health = 100;
            FrameSprite sprite = monster.sprite;
            boolean right = monster.posX + sprite.getTileWidth() / 2 > screen.cameraX + 12;
            // The swing box is 12 by 24, starting 6 pixels ahead. With cameraX 50 facing right, it
            // spans 56 to 68, and each edge must overlap by 3 pixels.
            int left = screen.cameraX + (right ? 6 : -6);
            int top = screen.cameraY - 24;
            if(!screen.attacking && monster.visible
                    && monster.posX + sprite.boundsX + sprite.boundsWidth >= left + 3
                    && monster.posX <= left + 12 - 3
                    && monster.posY + sprite.boundsY + sprite.boundsHeight >= top + 3
                    && monster.posY <= top + 24 - 3) {
                hold(right ? '9' : '7', 1);
            } else {
                tick(1);
            }
        }
    }

    /** Holds a key down for some frames. */
    void hold(int code, int frames) {
        // Goes to the screen directly, so the frames alone set the timing.
        screen.keyPressed(code);
        tick(frames);
        screen.keyReleased(code);
    }
}
