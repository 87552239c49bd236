/*
 * Runs every screen of the program on one full-screen canvas: the intro splash, a carousel of
 * command icons, a scrolling score list, wrapped help text, and a side-scrolling tile platform
 * game. Each screen has its own thread field. run() picks the loop whose field matches the calling
 * thread, and a loop ends when stopThreads or a new start replaces that field. Key events build a
 * held-key bitmask. handleKeyState passes it to processKeys for menu navigation, then turns it
 * into actionType, actionDir and pendingAction, which update() reads once per game frame. Sprites
 * and tile maps sit in indexed layer lists that drawLayer paints, and paintGame either draws the
 * game or hands non-game states to paintOverlay. loadAssets has to run before resetGame or
 * loadLevel, because they rely on the layers, images and sprites it creates.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends FullCanvas, so the whole display is painted here with no title or command area.
 */
public class GameScreen extends FullCanvas implements Runnable
{
    /**
     * Points at the Vector that addLayer created most recently.
     */
    Vector currentLayer;
    public GameData gameData;
    /**
     * One Vector per layer; the index that addLayer returns is the handle for later calls. Layers
     * are emptied by clearLayer but never removed from this list, so stored indices stay valid.
     */
    Vector layers = new Vector();
    /**
     * playSample looks sounds up by the position of an id in soundIds; soundIds and soundTypes
     * each gain one entry the first time an id is played.
     */
    Vector sounds = new Vector();
    Vector soundIds = new Vector();
    Vector soundTypes = new Vector();
    private int defaultDelay = 100;
    public Thread gameThread = null;
    /**
     * Target milliseconds per game frame, set by setFrameRate; the constructor makes it 1000 / 9 =
     * 111.
     */
    int frameInterval = 0;
    /**
     * When true, directional game actions set the ACTION_* bits; when false they set the matching
     * keypad bits.
     */
    public boolean softKeysSwapped = false;
    /**
     * Signed byte table loaded from resource 5; runMenu reads it at indices 0..255 and scales each
     * entry by r / 127.
     */
    public byte[] sineTable;
    /**
     * Every key constant is a distinct power of two, so several held keys can be ORed into
     * keyState and tested independently.
     */
    public static final int KEY_0 = 1;
    public static final int KEY_1 = 2;
    public static final int KEY_2 = 4;
    public static final int KEY_3 = 8;
    public static final int KEY_4 = 16;
    public static final int KEY_5 = 32;
    public static final int KEY_6 = 64;
    public static final int KEY_7 = 128;
    public static final int KEY_8 = 256;
    public static final int KEY_9 = 512;
    public static final int KEY_STAR = 1024;
    public static final int KEY_POUND = 2048;
    public static final int KEY_BIT_4096 = 4096;
    public static final int KEY_BIT_8192 = 8192;
    public static final int SOFT_LEFT_FLAG = 16384;
    public static final int SOFT_RIGHT_FLAG = 32768;
    public static final int KEY_BIT_65536 = 65536;
    public static final int KEY_BIT_131072 = 131072;
    public static final int KEY_BIT_262144 = 262144;
    public static final int KEY_BIT_524288 = 524288;
    public static final int KEY_BIT_1048576 = 1048576;
    public static final int KEY_BIT_2097152 = 2097152;
    public static final int ACTION_LEFT_FLAG = 4194304;
    public static final int ACTION_RIGHT_FLAG = 8388608;
    public static final int ACTION_UP_FLAG = 16777216;
    public static final int ACTION_DOWN_FLAG = 33554432;
    public static final int ACTION_FIRE_FLAG = 67108864;
    public static final int SOFT_KEY_COUNT = 2;
    /**
     * Device key codes for the left and right soft keys, read in loadSettings.
     */
    public int[] softKeyCodes = new int[2];
    /**
     * Bitmask of the keys currently held, built by handleKeyPress from the constants above.
     */
    protected long keyState;
    public static final int SPAWN_LIMIT = 7;
    public static final int MIN_LINE_WIDTH = 20;
    public static final int TEXT_MARGIN = 10;
    Thread menuThread = null;
    Thread scoreThread = null;
    Thread introThread = null;
    Thread helpThread = null;
    int loadProgress = 0;
    int selectedIndex = 0;
    int helpScroll = 0;
    Image bgImage = null;
    Image spareImage = null;
    Image frameImage = null;
    Graphics backBuffer = null;
    Command[] commands;
    Command selectedCommand;
    long frameCount = 0L;
    long selectStartTime = -1L;
    int selectMove = 0;
    int commandCount;
    boolean started = false;
    Font font;
    Vector commandSprites;
    int[] startXs;
    int firstX;
    int lastX;
    int spacing;
    int commandLayer;
    int textColor = 0;
    int bgColor = 0;
    int textWidth = getWidth() - 10;
    int textHeight = getHeight() - 26;
    int lineWidth;
    int lineHeight;
    int drawY = 2;
    int textPos;
    int lineLength;
    int scanIndex;
    int nextSpace;
    int helpMaxScroll = 0;
    Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    String helpText;
    String remaining;
    String lineText;
    String helpTitle;
    Vector helpLines;
    int scrollOffset = 0;
    int spareCount;
    final static int LINE_PAD = 20;
    /**
     * firstLoad lets loadAssets build its persistent layers and sprites only once; needsRepaint
     * and noSaveYet are reset at each level start.
     */
    boolean noSaveYet = false, firstLoad = true, needsRepaint = false;
    int unusedInt;
    public int spriteLayer = -1;
    int score, levelNumber;
    byte tickCounter = 0;
    byte slowTick = 0;
    int fallCell;
    Image auxImage;
    long unusedTime, otherTime;
    int actionDir, actionType, pendingAction;
    long lastKeys;
    boolean vibrateRequested = false;
    int hudHeight;
    int lives;
    int health;
    boolean levelPending;
    final static int STATE_A = 0, STATE_B = 1;
    int effectType;
    byte blinkPhase;
    int facing = 1;
    int velocityX, velocityY;
    int cameraX, cameraY;
    int animFrame;
    /**
     * Values of playerState: 0 and 1 follow facing, 3 and 4 are ducking (3 + facing), 5 is dead,
     * and 6 to 9 are airborne, computed as STATE_JUMP + facing * 2 + 1 while falling.
     */
    final static int STATE_FACE_LEFT = 0, STATE_FACE_RIGHT = 1, STATE_AIR = 2, STATE_DUCK = 3, STATE_DEAD = 5, STATE_JUMP = 6;
    /**
     * altMode is exactly exitTimer > TIMER_LIMIT. TIMER_WARN is what tile 35 adds to exitTimer,
     * and TIMER_DISPLAY is the burstMeter level that allows the burst attack and shows the sun
     * icon.
     */
    final static int STATE_ATTACK = 1001, TIMER_LIMIT = 200, TIMER_WARN = 199, TIMER_DISPLAY = 220;
    int screenWidth;
    boolean flagNew = false;
    Graphics spareGraphics;
    int playerState = STATE_AIR;
    int viewHeight, viewWidth;
    int spareLength;
    /**
     * Each 12-entry table is indexed by playerState and each 2-entry table by facing. loadAssets
     * and loadLevel choose which of them frameTable, frameLimits and animIndex point at.
     */
    byte[]idleFrames = {18, 2, 0, 17, 6, 17, 16, 15, 7, 8, 9, 12}, walkFrames = {20, 5, 2, 17, 6, 17, 16, 15, 7, 8, 11, 14}, jumpFrames = {8, 4, 0, 12, 0, 12, 9, 10, 5, 6, 8, 8}, slideFrames = {
        11, 7, 0, 15, 4, 15, 11, 11, 5, 6, 11, 11
    }, duckFrames = {5, 1, 0, 9, 0, 9, 6, 7, 2, 3, 5, 5}, fallFrames = {8, 4, 0, 9, 0, 9, 8, 8, 2, 3, 8, 8}, stopFrames = {
        12, 0
    }, climbFrames = {9, 0}, runFrames = {21, 0};
    /**
     * frameTable gives the first frame of a state, frameLimits the frame past which that state's
     * animation restarts, and animIndex the idle base frame for each facing. The other three are
     * the alt-mode tables, chosen once in loadAssets.
     */
    byte[]frameTable, frameLimits, animIndex, gravityAnim, jumpAnim, climbAnim;
    boolean hasTitle = false;
    int walkTick = 0, screenX, screenY, scrollScale, spareA, spareB, spareC,
    menuX = 30, horizonY = 40;
    int[]spikeIndices;
    int spikeCount;
    public boolean deathSpritesEnabled = false;
    /**
     * Tile-id bounds read from settings keys 200 to 222 in loadAssets. update classifies cells
     * with ranges built from them, such as wallMin..solidMax for walls and spikeMin..spikeMax for
     * deadly cells.
     */
    byte solidMin, unusedTileA, wallMin, solidMax, freezeTile, boostTile, healTile, unusedTileB, unusedTileC, unusedTileD, unusedTileE,
         itemMin, itemMax, spikeMin, animThreshold, altAnimBase, spikeMax, unusedTileF, doorTile,
         doorOpenTile, animMin, animMax,
         hazardTile;
    byte[] spareBytesA, spareBytesB, spareBytesC, spareBytesD;
    boolean altMode = false;
    Image playerImage;
    Image tileImage;
    Vector enemies = new Vector();
    /**
     * Maps the cell index of each -3 marker to its TileRegionFiller; update fills the region when
     * the player reaches that door cell.
     */
    Hashtable regionsByCell = new Hashtable();
    FrameSprite[]spareSprites;
    byte[]spareSteps = {
        1, 1, 1
    }, shotOffsets, unusedBytesB, spareLevels = {
        4, 8, 12
    };
    byte[][] spareGridA, spareGridB;
    FrameSprite tempSprite;
    boolean attacking = false, restartPending = false, levelDone = false;
    int invulnTicks;
    int frozen;
    int speedBoost = 1;
    /**
     * Pixel speeds in update are written as k * speedNum / speedDen, so every constant is scaled
     * by that ratio. For example, with speedNum 3 and speedDen 2, the gravity step 2 becomes 3.
     */
    public int tileWidth, tileHeight, speedNum, speedDen;
    /**
     * startX and startY are the respawn point in map pixels. loadedLevel is the last level loaded,
     * and -1 forces loadLevel to read the level file.
     */
    int coinTicks, loadedLevel = -1, startX, startY, areaNumber;
    int spareF;
    Image backdropTileImage;
    boolean onGround, onPlatform, endGameFlag, hudPending = false;
    /**
     * loadLevelData first stores these in cells, then multiplies mapWidth and mapHeight into
     * pixels. mapStride stays the row length in cells, used to index tileData.
     */
    public int mapHeight, mapWidth, mapStride;
    int platformIndex = -1;
    FrameSprite playerSprite, spareSprite, deathSprite;
    int idleCount = 0;
    public TileMap tileMap;
    /**
     * One byte per map cell in row-major order with row length mapStride. A level larger than 2300
     * cells makes readFully throw.
     */
    byte[]tileData = new byte[2300];
    int coinCount;
    /**
     * Holds up to 40 cell indices whose tiles were in spikeMin..spikeMax at load; update redraws
     * those cells with blinkPhase every frame.
     */
    int[]coinIndices = new int[40];
    Image backdropImage, backdropBuffer, cloudImage, skyImage, endImage, hudBar, titleImage, endImageBack, hitImage;
    boolean crashed = false;
    Graphics hudGraphics;
    int spareTry, scrollLine, duckTicks;
    boolean jumpStarted = false;
    /**
     * Scratch values written by isBlockedCell on every call.
     */
    int tileAt, tileBelow;
    /**
     * animatedTiles holds the cells currently counting up toward animMax. changedTiles packs each
     * such cell as index + (original tile << 16) so that a retry of the same level can restore it.
     */
    Vector animatedTiles = new Vector(), changedTiles = new Vector();
    boolean useFastPaint = false;
    Image numberImage, fontImage;
    // glyph order of the bitmap font before the letters
    static final String GLYPH_CHARS = ".,:-0123456789";
    boolean spareFlagA, blinkDown, spareFlagB;
    public boolean hasEffectImage = false;
    /**
     * Scratch fields shared across methods. stepRemainder is the sub-tile offset and a speed clamp
     * in update, and the glyph width in drawText.
     */
    int spareE, cellTile, stepRemainder, probeCell, loopIndex, prevState;
    long spareTimeA, spareTimeB;
    byte cellByte;
    boolean wasGrounded = true;
    boolean useBackdrop;
    String messageText = "";
    int messageTimer, spareColor = 13421772;
    Vector platforms = new Vector(), effectSprites = new Vector(), effectDirections = new Vector();
    Image effectImage;
    public int platformLayer;
    int bounceVx = 0, bounceVy = 0;
    /**
     * Horizontal screen anchors for the player: [0] centres it and [1] and [2] are indexed by
     * facing + 1. update computes screenX from [0].
     */
    int[]cameraXs = new int[3];
    Image scrollEdge, scrollImage;
    /**
     * scrollState above 0 opens the message panel; scrollY is its current height in pixels, eased
     * by paintGame.
     */
    int playerWidth, playerX, scrollState = 0, scrollY = 0, scrollChars = 0, maxArea = 0;
    String scrollText = "";
    Image spareImageB;
    int flashDir = 0;
    FrameSprite flashSprite, altDeathSprite;
    /**
     * maxRunSpeed, jumpSpeed, accelStep and attackDamage are recomputed by updateDifficulty from
     * stageNumber and altMode.
     */
    int exitTimer = 0, pendingKills = 0, stageNumber = 0, maxRunSpeed = 2, jumpSpeed = 2, accelStep = 2, attackDamage = 10;
    int attackTicks = 0;
    /**
     * -1 turns the countdown off. update lowers it on levels without their own per-frame logic,
     * and level 10 completes when it reaches 0.
     */
    public int countdown = -1;
    Image altSpriteImage;
    int baseViewWidth, baseViewHeight, altViewWidth, altViewHeight;
    int attackLeft, attackTop, attackWidth, attackHeight;
    Image hudEdgeImage;
    int endOffsetX = 0;
    int overlayLayer;
    int effectLayer;
    /**
     * Grows every frame by stageNumber - 2 once stageNumber exceeds 2. Above TIMER_DISPLAY, the
     * next burst attack is allowed and the meter resets.
     */
    int burstMeter = 0;
    boolean pendingBurst = false;
    Image patrolImage, sunImage;
    /**
     * projectiles holds PatrolAnimator bursts. removedMonsters is non-null only on level 4 and
     * spawners only on level 5.
     */
    Vector projectiles = new Vector(), removedMonsters = null, spawners = null;
    int cursorTicks;
    FrameSprite hitSprite;
    /**
     * One-byte record saved under id 1; byte 0 receives maxArea when the message panel is
     * dismissed.
     */
    byte[]saveBuffer = new byte[1];
    /**
     * One row per -2 marker: [0] is the value read from the level stream and [1] is the cell
     * index.
     */
    int[][]warpTable;
    Image smokeImage;
    FrameSprite smokeSprite;
    int smokeTimer = 3;
    boolean spareFlagC;
    int unusedCode;
    /**
     * Time of the last throttled sound; playThrottled and canPlayAgain allow at most one per
     * second.
     */
    long lastSoundTime = 0;
    /**
     * HUD layout values filled by setupCoinsAndHud. hudRedrawTimer counts calls down to a deferred
     * redraw.
     */
    int debugBlock = 0, hudRedrawTimer = -1, unusedHud, hudBarHeight, healthScale, spareHud, barX, barWidth, sunX, barY,
        scoreX, scoreY, scoreDisplayX, scoreDisplayY, livesX, livesY;
    int[] unusedKeyCodesA = {
        42, 42, 52, 54, 51, 35
    }, unusedKeyCodesB = {
        42, 42, 53, 56, 53, 35
    };
    int scratchM, scratchS;
    public void setGameData(GameData data) {
        this.gameData = data;
    }
    /**
     * Appends an empty layer and returns its index; the first call returns 0. Callers keep the
     * index as the handle for addSprite, drawLayer and the other layer calls.
     */
    public int addLayer() {
        currentLayer = new Vector();
        layers.addElement(currentLayer);
        return layers.size() - 1;
    }
    public void paint(Graphics g) {
        paintGame(g);
    }
    /**
     * Plays a tone once through the Nokia Sound class when sound is enabled; any exception from
     * the device is swallowed.
     */
    public void playTone(int freq, int dur) {
        try {
            if(!gameData.soundOn) return;
            new Sound(freq, dur).play(1);
        } catch (Exception err) {
        }
    }
    public void playOnce(int id) {
        playSound(id, false);
    }
    public void playSound(int id, boolean loop) {
        playSample(id, loop, true);
    }
    /**
     * The first play of an id reads its bytes with GameData.readBytes, records
     * gameData.soundKind(), and builds a Sound with format argument 1 for kind 2 or 5 for kind 4.
     * Other kinds are recorded but not played. Later calls replay the cached Sound; loop selects a
     * play count of 0 instead of 1.
     */
    public void playSample(int id, boolean loop, boolean b) {
        if(!gameData.soundOn) return;
        // Every cached sound is stopped first, so only the requested sample plays.
        stopSounds();
        Object s = null;
        int type = 0;
        // Vector.indexOf compares with equals, so a fresh Integer with the same value finds the
        // cached entry.
        if(soundIds.indexOf(new Integer(id)) > -1) {
            type = ((Integer)soundTypes.elementAt(soundIds.indexOf(new Integer(id)))).intValue();
            try {
                ((Sound)sounds.elementAt(soundIds.indexOf(new Integer(id)))).play(loop ? 0 : 1);
            } catch (Exception err) {
            }
        } else {
            byte[]data = GameData.readBytes(id);
            type = gameData.soundKind();
            soundIds.addElement(new Integer(id));
            soundTypes.addElement(new Integer(type));
            if(type == 2) {
                s = new Sound(data, 1);
                try {
                    sounds.addElement(s);
                    ((Sound)s).play(loop ? 0 : 1);
                } catch (Exception err) {
                }
            } else if(type == 4) {
                s = new Sound(data, 5);
                try {
                    sounds.addElement(s);
                    ((Sound)s).play(loop ? 0 : 1);
                } catch (Exception err) {
                }
            }
        }
    }
    public void stopSounds() {
        for(int i = 0; i < sounds.size(); i++)
            ((Sound)sounds.elementAt(i)).stop();
    }
    public void addSprite(int layer, Object obj) {
        ((Vector)layers.elementAt(layer)).addElement(obj);
    }
    public void removeSprite(int layer, Object obj) {
        ((Vector)layers.elementAt(layer)).removeElement(obj);
    }
    /**
     * An index at or past the end is ignored instead of throwing.
     */
    public void removeSpriteAt(int layer, int idx) {
        Vector v = (Vector)layers.elementAt(layer);
        if(idx < v.size()) v.removeElementAt(idx);
    }
    /**
     * Empties the layer but keeps it in the list, so its index stays valid.
     */
    public void clearLayer(int layer) {
        Vector v = (Vector)layers.elementAt(layer);
        while(v.size() > 0)
            v.removeElementAt(0);
    }
    /**
     * Paints from the last element to the first, so the element added first ends up on top. Only
     * FrameSprite and TileMap entries are drawn; any other object is skipped.
     */
    public void drawLayer(int layer, Graphics g, int ox, int oy) {
        Vector v = (Vector)layers.elementAt(layer);
        for(int i = v.size() - 1; i >= 0; i--) {
            Object o = v.elementAt(i);
            if(o instanceof FrameSprite)
                ((FrameSprite)o).paint(g, ox, oy);
            else if(o instanceof TileMap)
                ((TileMap)o).paintAt(g, ox, oy);
        }
    }
    /**
     * 50 is the vibration strength passed to DeviceControl; errors from the device are ignored.
     */
    public void vibrate(long millis) {
        try {
            if(gameData.vibrateOn)
                DeviceControl.startVibra(50, millis);
        } catch (Exception err) {
        }
    }
    public void setVisible(boolean b) {
    }
    /**
     * Reads the soft-key codes from settings keys 5000 and 5001. Values above 0x7fff are read as
     * signed 16-bit, so 65530 becomes -6.
     */
    public void loadSettings(GameData data) {
        setGameData(data);
        sineTable = GameData.readBytes(5);
        for(int i = 0; i < SOFT_KEY_COUNT; i++) {
            softKeyCodes[i] = data.getInt(5000 + i);
            if(softKeyCodes[i] > 0x7fff) softKeyCodes[i] -= 0x10000;
        }
    }
    /**
     * Integer division, so 9 fps gives 111 ms. An fps of 0 throws ArithmeticException.
     */
    public void setFrameRate(int fps) {
        frameInterval = 1000 / fps;
    }
    /**
     * Runs while this thread is still gameThread; stopThreads or a new startGameThread ends it.
     * Each pass updates, paints synchronously, then sleeps for the rest of the frame but never
     * less than 5 ms. With an interval of 111 ms, a 40 ms frame sleeps 71 ms and a 120 ms frame
     * sleeps 5 ms.
     */
    public void gameLoop() {
        long lastTime = System.currentTimeMillis();
        while(Thread.currentThread() == gameThread && gameThread != null) {
            long now = System.currentTimeMillis();
            long elapsed = now - lastTime;
            lastTime = now;
            update(elapsed);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(5, frameInterval - (System.currentTimeMillis() - now)));
            } catch (Exception err) {
            }
        }
    }
    /**
     * Matches digit, star and pound codes first, then the two soft keys, then game actions. Each
     * match ORs one bit into keyState, and the whole mask is passed on, so keys held together
     * combine.
     */
    public void handleKeyPress(int keyCode) {
        int action = 0;
        if(keyCode == KEY_NUM0) {
            keyState = keyState | KEY_0;
        } else if(keyCode == KEY_NUM1) {
            keyState = keyState | KEY_1;
        } else if(keyCode == KEY_NUM2) {
            keyState = keyState | KEY_2;
        } else if(keyCode == KEY_NUM3) {
            keyState = keyState | KEY_3;
        } else if(keyCode == KEY_NUM4) {
            keyState = keyState | KEY_4;
        } else if(keyCode == KEY_NUM5) {
            keyState = keyState | KEY_5;
        } else if(keyCode == KEY_NUM6) {
            keyState = keyState | KEY_6;
        } else if(keyCode == KEY_NUM7) {
            keyState = keyState | KEY_7;
        } else if(keyCode == KEY_NUM8) {
            keyState = keyState | KEY_8;
        } else if(keyCode == KEY_NUM9) {
            keyState = keyState | KEY_9;
        } else if(keyCode == Canvas.KEY_POUND) {
            keyState = keyState | KEY_POUND;
        } else if(keyCode == Canvas.KEY_STAR) {
            keyState = keyState | KEY_STAR;
        } else if(keyCode == softKeyCodes[0]) {
            keyState = keyState | SOFT_LEFT_FLAG;
        } else if(keyCode == softKeyCodes[1]) {
            keyState = keyState | SOFT_RIGHT_FLAG;
        } else {
            // getGameAction throws IllegalArgumentException for a code it does not know; action
            // then stays 0 and no bit is set.
            try {
                action = getGameAction(keyCode);
            } catch (Exception err) {
            }
            // Without swapping, directions share the keypad bits (LEFT 4, RIGHT 6, UP 2, DOWN 8,
            // FIRE 5), so later code tests one bit for both kinds of input.
            if(action == LEFT) {
                if(softKeysSwapped) {
                    keyState = keyState | ACTION_LEFT_FLAG;
                } else {
                    keyState = keyState | KEY_4;
                }
            } else if(action == RIGHT) {
                if(softKeysSwapped) {
                    keyState = keyState | ACTION_RIGHT_FLAG;
                } else {
                    keyState = keyState | KEY_6;
                }
            } else if(action == UP) {
                if(softKeysSwapped) {
                    keyState = keyState | ACTION_UP_FLAG;
                } else {
                    keyState = keyState | KEY_2;
                }
            } else if(action == DOWN) {
                if(softKeysSwapped) {
                    keyState = keyState | ACTION_DOWN_FLAG;
                } else {
                    keyState = keyState | KEY_8;
                }
            } else if(action == FIRE) {
                if(softKeysSwapped) {
                    keyState = keyState | ACTION_FIRE_FLAG;
                } else {
                    keyState = keyState | KEY_5;
                }
            }
        }
        // Only a mask with at least one bit set is dispatched, so an unrecognised key does
        // nothing.
        if(keyState != 0) {
            handleKeyState(keyState);
        }
    }
    /**
     * Any release first sets keyState to 0, so after a release no key counts as held.
     * onKeysReleased then clears the game action fields. processKeys calls this with 0 to reset
     * input after acting on a press.
     */
    public final void keyReleased(int keyCode) {
        keyState = 0;
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception err) {
        }
        if(action == LEFT) {
            if(softKeysSwapped) {
                keyState = keyState & ~ACTION_LEFT_FLAG;
            } else {
                keyState = keyState & ~KEY_4;
            }
        } else if(action == RIGHT) {
            if(softKeysSwapped) {
                keyState = keyState & ~ACTION_RIGHT_FLAG;
            } else {
                keyState = keyState & ~KEY_6;
            }
        } else if(action == UP) {
            if(softKeysSwapped) {
                keyState = keyState & ~ACTION_UP_FLAG;
            } else {
                keyState = keyState & ~KEY_2;
            }
        } else if(action == DOWN) {
            if(softKeysSwapped) {
                keyState = keyState & ~ACTION_DOWN_FLAG;
            } else {
                keyState = keyState & ~KEY_8;
            }
        } else if(action == FIRE) {
            if(softKeysSwapped) {
                keyState = keyState & ~ACTION_FIRE_FLAG;
            } else {
                keyState = keyState & ~KEY_5;
            }
        }
        if(keyCode == KEY_NUM0) {
            keyState = keyState & ~KEY_0;
        } else if(keyCode == KEY_NUM1) {
            keyState = keyState & ~KEY_1;
        } else if(keyCode == KEY_NUM2) {
            keyState = keyState & ~KEY_2;
        } else if(keyCode == KEY_NUM3) {
            keyState = keyState & ~KEY_3;
        } else if(keyCode == KEY_NUM4) {
            keyState = keyState & ~KEY_4;
        } else if(keyCode == KEY_NUM5) {
            keyState = keyState & ~KEY_5;
        } else if(keyCode == KEY_NUM6) {
            keyState = keyState & ~KEY_6;
        } else if(keyCode == KEY_NUM7) {
            keyState = keyState & ~KEY_7;
        } else if(keyCode == KEY_NUM8) {
            keyState = keyState & ~KEY_8;
        } else if(keyCode == KEY_NUM9) {
            keyState = keyState & ~KEY_9;
        } else if(keyCode == Canvas.KEY_POUND) {
            keyState = keyState & ~KEY_POUND;
        } else if(keyCode == Canvas.KEY_STAR) {
            keyState = keyState & ~KEY_STAR;
        } else if(keyCode == softKeyCodes[0]) {
            keyState = keyState & ~SOFT_LEFT_FLAG;
        } else if(keyCode == softKeyCodes[1]) {
            keyState = keyState & ~SOFT_RIGHT_FLAG;
        }
        onKeysReleased(keyState);
    }
    public void initialize(GameData data) {
        loadSettings(data);
    }
    /**
     * Builds one icon sprite per command, stopping at the first null. Icon images are 6 +
     * priority, each split into square frames of min(width, height). Spacing and the centre x come
     * from the last icon loaded.
     */
    public void setCommands(Command[] commands) {
        this.commands = commands;
        commandLayer = addLayer();
        commandSprites = new Vector();
        int x = 0;
        for(commandCount = 0; commandCount < commands.length &&
                commands[commandCount] != null; commandCount++) {
            Image icon = gameData.loadImage(6 + commands[commandCount].getPriority());
            FrameSprite sprite = new FrameSprite(icon, Math.min(icon.getWidth(), icon.
                                                     getHeight()), Math.min(icon.getWidth(), icon.getHeight()));
            commandSprites.addElement(sprite);
            x = (getWidth() - icon.getWidth()) / 2;
            spacing = icon.getWidth() * 2;
            addSprite(commandLayer, sprite);
        }
        // Wrap limits for the carousel. With screen width 176 and 32-pixel icons, x is 72 and
        // spacing is 64; with 3 commands firstX is 8 and lastX is 136.
        firstX = x - commandCount / 2 * spacing;
        lastX = x + (commandCount - 1 - commandCount / 2) * spacing;
        // Placement starts at the centre and moves right, wrapping to firstX past lastX. In the
        // example above, the icons land at 72, 136 and 8, so command 0 sits in the middle.
        for(int i = 0; i < commandCount; i++) {
            ((FrameSprite)commandSprites.elementAt(i)).setPosition(x,
                                                      gameData.getInt(5002));
            x += spacing;
            if(x > lastX) {
                x = firstX;
            }
        }
        // Colours are packed as red << 16 + green << 8 + blue from settings 5003 to 5005 (text)
        // and 5006 to 5008 (background).
        textColor = (gameData.getInt(5003) << 16) +
                    (gameData.getInt(5004) << 8) +
                    gameData.getInt(5005);
        bgColor = (gameData.getInt(5006) << 16) +
                  (gameData.getInt(5007) << 8) + gameData.getInt(5008);
        selectedCommand = commands[selectedIndex];
    }
    /**
     * Frame 1 when b is true, otherwise frame 0.
     */
    void setCommandFrame(int i, boolean b) {
        ((FrameSprite)commandSprites.elementAt(i)).setFrame(b ? 1 : 0);
    }
    public void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }
    /**
     * Only clears the fields. Each loop compares its thread against its field, so it exits at its
     * next check, after any sleep in progress.
     */
    public void stopThreads() {
        helpThread = null;
        scoreThread = null;
        gameThread = null;
        introThread = null;
        menuThread = null;
    }
    /**
     * One Runnable serves every screen, and identity against the fields picks the loop. A thread
     * whose field was already replaced returns at once.
     */
    public void run() {
        Thread current = Thread.currentThread();
        if(current == introThread) {
            runIntro();
        } else if(current == menuThread) {
            runMenu();
        } else if(current == gameThread) {
            gameLoop();
        } else if(current == scoreThread) {
            runScores();
        } else if(current == helpThread) {
            runHelp();
        }
    }
    public void startIntroThread() {
        introThread = new Thread(this);
        introThread.start();
    }
    /**
     * Shows image 0 for two seconds when it loads, then drops it and switches gameData to state 1.
     * A failure to load skips the wait.
     */
    public void runIntro() {
        try {
            frameImage = gameData.loadImage(0);
            if(frameImage != null) {
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(2000L);
                } catch (Exception err) {
                }
            }
        } catch (Exception err) {
        }
        frameImage = null;
        gameData.setState(1);
    }
    public void startMenuThread() {
        menuThread = new Thread(this);
        menuThread.start();
    }
    /**
     * Draws the menu into frameImage at about 20 frames per second, and paintOverlay copies it to
     * the screen. backBuffer is created only here, the first time, and runScores and runHelp draw
     * into it, so the menu must have run first.
     */
    public void runMenu() {
        int w = getWidth();
        int h = getHeight();
        int cx = getWidth() / 2;
        // Centre of the dot orbit: the icon row's y from setting 5002 plus half an icon height. r
        // is a quarter of the smaller screen side.
        int cy = gameData.getInt(5002) +
                 ((FrameSprite)commandSprites.elementAt(0)).getTileHeight() / 2;
        int r = Math.min(w, h) / 4;
        frameCount = 0;
        if(bgImage == null) {
            bgImage = gameData.loadImage(2);
            frameImage = Image.createImage(getWidth(), getHeight());
            backBuffer = frameImage.getGraphics();
        }
        font = boldFont;
        while(menuThread != null) {
            backBuffer.drawImage(bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // started is set by the first key press in state 1; until then only the background is
            // drawn.
            if(started) {
                // selectMove 5 slides icons right and 2 slides them left. n counts 20 ms steps, so
                // the slide takes 10 steps (about 200 ms). With spacing 64, n = 5 moves each icon
                // 32 pixels from its start.
                if(selectMove != 0) {
                    int dir = -1;
                    if(selectMove == 5) {
                        dir = 1;
                    }
                    int n = (int)((System.currentTimeMillis() -
                                       selectStartTime) / 20L);
                    if(n <= 10) {
                        for(int i = 0; i < commandCount; i++) {
                            FrameSprite s = (FrameSprite)commandSprites.elementAt(i);
                            s.setPosition(startXs[i] + dir * spacing * n /
                                      10, s.getY());
                        }
                    } else {
                        // At the end of the slide, icons past either limit jump to the other end
                        // and the rest settle one full spacing from their start. Clearing
                        // selectMove lets processKeys accept the next move.
                        for(int i = 0; i < commandCount; i++) {
                            FrameSprite s = (FrameSprite)commandSprites.elementAt(i);
                            if(s.getX() < firstX) {
                                s.setPosition(lastX, s.getY());
                            } else if(s.getX() > lastX) {
                                s.setPosition(firstX, s.getY());
                            } else {
                                s.setPosition(startXs[i] + dir * spacing,
                                          s.getY());
                            }
                        }
                        selectMove = 0;
                    }
                }
                drawLayer(commandLayer, backBuffer, 0, 0);
                // a is the phase, 0 to 255, advancing 4 per frame. x reads the table 64 entries
                // ahead of y, and the second ring starts 128 entries later. Each of the 5 dots is
                // brighter and larger: grey 127 + 32 * i and size 2 + i, so dot 4 is grey 255 and
                // 6 pixels wide.
                int a = (int)((frameCount * 4) % 256);
                int b = a;
                for(int ring = 0; ring < 2; ring++) {
                    for(int i = 0; i < 5; i++) {
                        backBuffer.setColor((127 + i * 32 << 16) +
                                            (127 + i * 32 << 8) +
                                            (127 + i * 32));
                        int o = (a + 64) % 256;
                        backBuffer.fillArc(sineTable[o] * r / 127 + cx - 1 - i / 2,
                                           sineTable[a] * r / 127 + cy - 1 - i / 2, 2 + i, 2 + i, 0, 360);
                        a = (a + 10) % 256;
                    }
                    a = (b + 128) % 256;
                }
                // The selected command's label is drawn on a background strip at the bottom of the
                // screen.
                int ty = getHeight() - font.getHeight() - 1;
                backBuffer.setFont(font);
                String label = commands[selectedIndex].getLabel();
                backBuffer.setColor(bgColor);
                backBuffer.fillRect(0, ty - 1, getWidth(), font.getHeight());
                backBuffer.setColor(textColor);
                backBuffer.drawString(label, w / 2, ty, Graphics.TOP | Graphics.HCENTER);
            }
            repaint();
            frameCount++;
            try {
                Thread.sleep(50L);
            } catch (Exception err) {
            }
        }
    }
    public void startScoreThread() {
        scoreThread = new Thread(this);
        scoreThread.start();
    }
    /**
     * The txt array holds the title plus three strings per area, so its 25 slots fit at most 8
     * areas. Without areas, text 29 is split into two centred lines.
     */
    public void runScores() {
        font = boldFont;
        int w = getWidth();
        int h = getHeight();
        int lineH = font.getHeight();
        int delta = 10000;
        backBuffer.setFont(font);
        int n = 0;
        String[] txt = new String[25];
        txt[n++] = gameData.textFor(1);
        if(gameData.areaCount != 0) {
            for(int i = 0; i < gameData.areaCount; i++) {
                txt[n++] = "" + (i + 1);
                // Names longer than 12 characters are cut to 10 plus "..", so a 15-character name
                // shows as 12.
                if(gameData.areaNames[i].length() > 12) {
                    txt[n++] = gameData.areaNames[i].substring(0, 10) +
                               "..";
                } else {
                    txt[n++] = gameData.areaNames[i];
                }
                txt[n++] = "" + gameData.areaScores[i];
            }
        } else {
            String a = gameData.textFor(29);
            // Splits at the first space at or after the middle minus one; a 20-character text is
            // searched from index 9.
            int idx = a.indexOf(' ', a.length() / 2 - 1);
            if(idx != -1) {
                txt[n++] = a.substring(0, idx);
                txt[n++] = a.substring(idx + 1);
            } else {
                txt[n++] = a;
                txt[n++] = "";
            }
        }
        int x = gameData.currentArea;
        frameCount = 0;
        int scroll = 0;
        int pad = 5;
        int w2 = w - pad - pad;
        int pad2 = 10;
        int h2 = h - pad2 - pad2;
        while(scoreThread != null) {
            backBuffer.setColor(bgColor);
            backBuffer.fillRect(0, 0, getWidth(), getHeight());
            backBuffer.setClip(pad, pad2, w2, h2);
            backBuffer.setColor(textColor);
            int i = 0;
            // Scrolling starts after 50 frames (about 5 seconds at 100 ms each) and only when
            // there are areas. delta keeps the lowest end-of-list y reached so far, and scroll
            // restarts from -h2, below the clip, once it passes delta + h + pad2.
            if(gameData.areaCount > 0 && frameCount > 50) {
                if(scroll < delta + h + pad2) {
                    scroll++;
                } else {
                    scroll = -h2;
                }
            }
            int y = pad2 + lineH - scroll;
            backBuffer.drawString(txt[i++], getWidth() / 2, y, Graphics.BASELINE | Graphics.HCENTER);
            y += lineH;
            if(gameData.areaCount != 0) {
                for(int j = 0; j < gameData.areaCount; j++) {
                    backBuffer.setColor(textColor);
                    // Each area uses two rows: the rank is right-aligned at pad + 10 and the name
                    // left-aligned at pad + 20, then the score is right-aligned on the next row.
                    backBuffer.drawString(txt[i++], pad + 10, y, Graphics.BASELINE | Graphics.RIGHT);
                    backBuffer.drawString(txt[i++], pad + 20, y, Graphics.BASELINE | Graphics.LEFT);
                    y += lineH;
                    backBuffer.drawString(txt[i++], pad + w2, y, Graphics.BASELINE | Graphics.RIGHT);
                    y += lineH;
                }
            } else {
                backBuffer.drawString(txt[i++], w / 2, y, Graphics.BASELINE | Graphics.HCENTER);
                y += lineH;
                backBuffer.drawString(txt[i++], w / 2, y, Graphics.BASELINE | Graphics.HCENTER);
            }
            if(y < delta) {
                delta = y;
            }
            backBuffer.setClip(0, 0, w, h);
            repaint();
            frameCount++;
            try {
                Thread.sleep(100L);
            } catch (Exception err) {
            }
        }
    }
    /**
     * Wraps the help text into helpLines that fit textWidth, with backslashes turned into line
     * breaks, then starts the help thread. Each line comes from one of three cases: up to an
     * explicit newline if that fits, whole words up to a space, or character by character when no
     * word break fits.
     */
    public void prepareHelp() {
        helpLines = new Vector();
        helpText = gameData.textFor(200) + gameData.titleSuffix +
                   gameData.getAppProperty("MIDlet-Version");
        helpTitle = gameData.textFor(2);
        lineHeight = smallFont.getHeight();
        helpText = helpText.replace('\\', '\n');
        textPos = 0;
        while(textPos < helpText.length()) {
            lineWidth = 0;
            remaining = helpText.substring(textPos);
            if((scanIndex = remaining.indexOf('\n')) != -1
                    && (lineWidth = boldFont.stringWidth(remaining.substring(0,
                            scanIndex))) < textWidth) {
                lineLength = scanIndex;
                lineText = remaining.substring(0, lineLength);
                // The newline is counted in lineLength, so textPos moves past it and it does not
                // appear in the next line.
                lineLength++;
            } else {
                if((scanIndex = remaining.indexOf(' ')) != -1
                        && smallFont.stringWidth(remaining.substring(0, scanIndex)) <
                        textWidth) {
                    // scanIndex steps to just past each following space, and lineLength keeps the
                    // previous break. For "one two three", if "one two three" is too wide, the
                    // loop stops with lineLength 8, so the line is "one two " and the next starts
                    // at "three".
                    do {
                        lineLength = scanIndex;
                        if(scanIndex < remaining.length() &&
                                (nextSpace = remaining.substring(scanIndex).
                                             indexOf(' ')) != -1) {
                            scanIndex += nextSpace + 1;
                        } else {
                            scanIndex = remaining.length();
                        }
                    }
                    while(lineLength < remaining.length() &&
                          smallFont.stringWidth(remaining.substring(0,
                                                scanIndex)) < textWidth);
                } else {
                    // Grows one character at a time until the width reaches textWidth, then backs
                    // off one character if the last one overflowed.
                    lineLength = 0;
                    do {
                        lineLength++;
                    }
                    while(lineLength < remaining.length() &&
                          smallFont.stringWidth(remaining.substring(0,
                                                lineLength)) < textWidth);
                    if(smallFont.stringWidth(remaining.substring(0,
                                             lineLength)) >= textWidth) {
                        lineLength--;
                    }
                }
                lineText = remaining.substring(0, lineLength);
            }
            helpLines.addElement(lineText);
            textPos += lineLength;
        }
        // Largest scroll offset in pixels; zero when the text is shorter than the view.
        helpMaxScroll = Math.max(0, (helpLines.size() + 1) * lineHeight - textHeight);
        helpThread = new Thread(this);
        helpThread.start();
    }
    /**
     * Redraws every 50 ms. While helpScroll is 1 or 6 (set by processKeys in state 4 and cleared
     * on key release), the offset moves 8 pixels per frame, clamped to 0..helpMaxScroll.
     */
    public void runHelp() {
        while(helpThread == Thread.currentThread()) {
            backBuffer.setColor(bgColor);
            backBuffer.fillRect(0, 0, getWidth(), getHeight());
            if(helpScroll == 1) {
                scrollOffset = Math.max(0, scrollOffset - 8);
            } else if(helpScroll == 6) {
                scrollOffset = Math.min(helpMaxScroll, scrollOffset + 8);
            }
            backBuffer.setColor(textColor);
            backBuffer.setFont(boldFont);
            backBuffer.setClip(0, 0, getWidth(), getHeight());
            backBuffer.fillRect(0, 0, getWidth(), boldFont.getHeight() + 1);
            backBuffer.setColor(bgColor);
            backBuffer.drawString(helpTitle, 2, 2, Graphics.TOP | Graphics.LEFT);
            backBuffer.setColor(textColor);
            backBuffer.drawRect(getWidth() - 6, 16, 4, textHeight);
            // The 16-pixel thumb moves in proportion to the offset; Math.max(1, ...) avoids
            // division by zero when the text fits. With textHeight 182, helpMaxScroll 190 and
            // offset 95, the thumb top is 16 + 95 * 166 / 190 = 99.
            backBuffer.fillRect(getWidth() - 6,
                                16 + (scrollOffset * (textHeight - 16) / Math.max(1,
                                        helpMaxScroll)), 4, 16);
            backBuffer.setClip(2, 16, textWidth, textHeight);
            drawY = 16;
            scanIndex = scrollOffset / lineHeight;
            backBuffer.setFont(smallFont);
            try {
                while(drawY < 16 + textHeight && scanIndex < helpLines.size()) {
                    backBuffer.drawString((String)helpLines.elementAt(
                                              scanIndex), 2, drawY, Graphics.TOP | Graphics.LEFT);
                    scanIndex++;
                    drawY += lineHeight;
                }
                backBuffer.setClip(0, 0, getWidth(), getHeight());
                repaint();
            } catch (Exception err) {
            }
            try {
                Thread.sleep(50L);
            } catch (Exception err) {
            }
        }
    }
    /**
     * The synchronous repaint makes the bar appear while loadAssets is still running on the
     * caller's thread.
     */
    public void setLoadProgress(int progress) {
        loadProgress = progress;
        repaint();
        serviceRepaints();
    }
    /**
     * State 1 shows the menu frame with a loading bar in the label strip. Its width is getWidth()
     * * loadProgress / 100, so 50 on a 176-pixel screen gives 88. States 0, 3 and 4 centre
     * frameImage on black. font is read here, and only runMenu and runScores set it.
     */
    public void paintOverlay(Graphics g) {
        int state = gameData.state;
        g.setClip(0, 0, getWidth(), getHeight());
        if(state == 1 && frameImage != null) {
            g.drawImage(frameImage, 0, 0, 0);
            int ty = getHeight() - font.getHeight() - 1;
            if(loadProgress > 0) {
                g.setColor(bgColor);
                g.fillRect(0, ty - 1, getWidth(), font.getHeight());
            }
            g.setColor(textColor);
            g.fillRect(0, ty - 1, getWidth() * loadProgress / 100,
                       font.getHeight());
        } else if(state == 3 || state == 4 || state == 0) {
            if(frameImage != null) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(frameImage, (getWidth() - frameImage.getWidth()) /
                            2, (getHeight() - frameImage.getHeight()) / 2,
                            0);
            }
        }
    }
    /**
     * The first key in state 1 only starts menu drawing. Input is ignored while icons slide. In
     * the game state only the left soft key acts, returning to the menu. Left and up keys move the
     * selection back or scroll help up, right and down keys move forward or scroll down, and fire
     * or soft keys activate.
     */
    public void processKeys(long keys) {
        if(!started && gameData.state == 1) {
            started = true;
            return;
        }
        if(selectMove != 0) {
            return;
        }
        if((keys & SOFT_LEFT_FLAG) > 0 && gameData.state == 2) {
            gameData.setState(1);
            keyReleased(0);
            return;
        }
        if(gameData.state == 2) {
            return;
        }
        // keys is zeroed after a forward move, so the same press cannot also reach the activation
        // test below.
        int move = 0;
        if((keys & KEY_4) <= 0 && (keys & KEY_2) <= 0 &&
                (keys & ACTION_LEFT_FLAG) <= 0) {
            if((keys & KEY_6) > 0 || (keys & KEY_8) > 0 ||
                    (keys & ACTION_RIGHT_FLAG) > 0) {
                if(gameData.state == 1) {
                    move = 2;
                    // The selection wraps: forward from the last command goes to 0, and back from
                    // 0 goes to commandCount - 1.
                    if(selectedIndex == commandCount - 1) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex++;
                    }
                } else if(gameData.state == 4) {
                    helpScroll = 6;
                }
                keys = 0;
            }
        } else if(gameData.state == 1) {
            move = 5;
            if(selectedIndex == 0) {
                selectedIndex = commandCount - 1;
            } else {
                selectedIndex--;
            }
        } else if(gameData.state == 4) {
            helpScroll = 1;
        }
        // The menu thread slides the icons once selectMove is set, so it is set last.
        if(move > 0) {
            selectedCommand = commands[selectedIndex];
            // Snapshot of icon positions that runMenu interpolates from during the slide.
            startXs = new int[commandCount];
            selectStartTime = System.currentTimeMillis();
            for(int i = 0; i < commandCount; i++) {
                startXs[i] = ((FrameSprite)commandSprites.
                                        elementAt(i)).getX();
            }
            selectMove = move;
        }
        if((keys & KEY_5) <= 0 &&
                (keys & ACTION_FIRE_FLAG) <= 0 &&
                (keys & SOFT_LEFT_FLAG) <= 0 &&
                (keys & SOFT_RIGHT_FLAG) <= 0) {
            return;
        }
        // While the score or help screen is running, activation returns to the menu; otherwise the
        // selected command is dispatched once the intro thread field is clear. keyReleased(0)
        // clears the mask so the press is not acted on again.
        if(scoreThread == null && helpThread == null) {
            if(introThread == null) {
                gameData.commandAction(selectedCommand, this);
                keyReleased(0);
            }
        } else {
            gameData.setState(1);
            keyReleased(0);
        }
    }
    public void stopHelpScroll(long keys) {
        helpScroll = 0;
    }
    public void vibrateIfEnabled(long millis) {
        if(gameData.vibrateOn)
            vibrate(millis);
    }
    public void playIfEnabled(int id) {
        if(gameData.soundOn)
            playOnce(id);
    }
    /**
     * Reads settings and soft-key codes, then targets 9 frames per second.
     */
    public GameScreen(GameData settings) {
        initialize(settings);
        setFrameRate(9);
    }
    /**
     * Reads tile-id bounds and feature flags from settings and loads images, reporting progress
     * from 5 to 100 and then 0. The overlay layer and the hit and smoke sprites are created on
     * every call. The static Monster.deathSprites is set from setting 612.
     */
    public void loadAssets() {
        solidMin = (byte)gameData.getInt(200);
        unusedTileA = (byte)gameData.getInt(201);
        wallMin = (byte)gameData.getInt(202);
        solidMax = (byte)gameData.getInt(203);
        freezeTile = (byte)gameData.getInt(204);
        boostTile = (byte)gameData.getInt(205);
        healTile = (byte)gameData.getInt(206);
        unusedTileB = (byte)gameData.getInt(207);
        unusedTileC = (byte)gameData.getInt(208);
        unusedTileD = (byte)gameData.getInt(209);
        unusedTileE = (byte)gameData.getInt(210);
        itemMin = (byte)gameData.getInt(211);
        itemMax = (byte)gameData.getInt(212);
        spikeMin = (byte)gameData.getInt(213);
        animThreshold = (byte)gameData.getInt(214);
        altAnimBase = (byte)gameData.getInt(215);
        spikeMax = (byte)gameData.getInt(216);
        unusedTileF = (byte)gameData.getInt(217);
        doorTile = (byte)gameData.getInt(218);
        doorOpenTile = (byte)gameData.getInt(219);
        animMin = (byte)gameData.getInt(220);
        animMax = (byte)gameData.getInt(221);
        hazardTile = (byte)gameData.getInt(222);
        altViewWidth = gameData.getInt(230);
        altViewHeight = gameData.getInt(231);
        hasTitle = gameData.getInt(602) == 1;
        useFastPaint = gameData.getInt(611) == 1;
        deathSpritesEnabled = gameData.getInt(612) == 1;
        Monster.deathSprites = deathSpritesEnabled;
        unusedCode = gameData.getInt(630);
        setLoadProgress(5);
        playerImage = gameData.loadImage(208);
        tileImage = gameData.loadImage(52);
        Monster.collectGarbage(gameData);
        overlayLayer = addLayer();
        hudEdgeImage = gameData.loadImage(209);
        hudBar = gameData.loadImage(215);
        setLoadProgress(10);
        patrolImage = gameData.loadImage(217);
        sunImage = gameData.loadImage(218);
        smokeImage = gameData.loadImage(221);
        useBackdrop = gameData.getInt(185) == 1;
        backdropTileImage = gameData.loadImage(80);
        setLoadProgress(15);
        hitImage = gameData.loadImage(219);
        hitSprite = new FrameSprite(hitImage,
                                  gameData.getInt(305),
                                  gameData.getInt(306));
        smokeSprite = new FrameSprite(smokeImage,
                                    gameData.getInt(305),
                                    gameData.getInt(306));
        setLoadProgress(30);
        // Setting 613 picks one of two alt-mode table sets and nulls the tables that are not used;
        // update later checks stopFrames == null to tell which set is active.
        if((byte)gameData.getInt(613) == 1) {
            gravityAnim = slideFrames;
            jumpAnim = jumpFrames;
            fallFrames = null;
            climbAnim = stopFrames;
            climbFrames = null;
            duckFrames = null;
        } else {
            gravityAnim = fallFrames;
            jumpAnim = duckFrames;
            climbAnim = climbFrames;
            stopFrames = null;
            slideFrames = null;
            jumpFrames = null;
        }
        hasEffectImage = gameData.getInt(152) == 1;
        if(hasEffectImage) {
            effectImage = gameData.loadImage(220);
        }
        if(gameData.getInt(600) == 1 && hasTitle) {
            titleImage = gameData.loadImage(17);
        }
        // viewWidth and viewHeight are the player frame size. The collision width playerWidth is
        // half a frame, and update shifts playerX by facing to choose which half.
        viewWidth = baseViewWidth = gameData.getInt(162);
        viewHeight = baseViewHeight = gameData.getInt(163);
        tileWidth = gameData.getInt(160);
        tileHeight = gameData.getInt(161);
        speedNum = gameData.getInt(168);
        speedDen = gameData.getInt(235);
        setLoadProgress(50);
        attackWidth = viewWidth / 2;
        attackHeight = viewHeight;
        playerWidth = viewWidth / 2;
        playerX = 0;
        shotOffsets = new byte[] {
                           (byte)gameData.getInt(190),
                           (byte)gameData.getInt(192),
                           (byte)gameData.getInt(194)
                       };
        unusedBytesB = new byte[] {
                           (byte)gameData.getInt(191),
                           (byte)gameData.getInt(193),
                           (byte)gameData.getInt(195)
                       };
        addSprite(overlayLayer, hitSprite);
        addSprite(overlayLayer, smokeSprite);
        // The overlay layer and its sprites are built on every call; the other layers, images
        // and sprites only once.
        if(firstLoad) {
            firstLoad = false;
            try {
                spriteLayer = addLayer();
                platformLayer = addLayer();
                effectLayer = addLayer();
                numberImage = gameData.loadImage(16);
                fontImage = gameData.loadImage(19);
                setLoadProgress(60);
                backdropImage = gameData.loadImage(48);
                backdropBuffer = Image.createImage(backdropImage.
                                 getWidth(),
                                 backdropImage.
                                 getHeight());
                backdropBuffer.getGraphics().drawImage(backdropImage,
                        0, 0, Graphics.TOP | Graphics.LEFT);
                // The play area is everything above the HUD image. paintGame clips the world to
                // hudHeight and draws backdropBuffer at that y.
                hudHeight = getHeight() - backdropBuffer.getHeight();
                setLoadProgress(70);
                // cameraXs[0] centres the player, [1] puts it a quarter of the free width from the
                // left, and [2] mirrors that from the right. With width 176 and viewWidth 48, they
                // are 64, 32 and 96.
                horizonY = (getHeight() + viewHeight) / 2;
                menuX = (getWidth() - viewWidth) / 2;
                cameraXs[0] = menuX;
                cameraXs[1] = (getWidth() - viewWidth) / 4;
                cameraXs[2] = getWidth() - viewWidth -
                              cameraXs[1];
                menuX = cameraXs[facing + 1];
                setLoadProgress(75);
                playerSprite = new FrameSprite(playerImage, viewWidth, viewHeight);
                Image deathImage = gameData.loadImage(210);
                deathSprite = new FrameSprite(deathImage,
                                                 gameData.getInt(603),
                                                 gameData.getInt(604));
                setLoadProgress(80);
                altSpriteImage = gameData.loadImage(211);
                scrollEdge = gameData.loadImage(212);
                scrollImage = gameData.loadImage(213);
                Image flashImage = gameData.loadImage(216);
                flashSprite = new FrameSprite(flashImage, flashImage.getWidth() / 3,
                                            flashImage.getHeight() / 2);
                setupCoinsAndHud();
                Image altDeathImage = gameData.loadImage(214);
                altDeathSprite = new FrameSprite(altDeathImage,
                                    gameData.getInt(605),
                                    gameData.getInt(606));
                altDeathSprite.setVisible(false);
                setLoadProgress(85);
                System.gc();
                Monster.loadMonsterData(gameData);
                System.gc();
                setLoadProgress(90);
                addSprite(spriteLayer, playerSprite);
                addSprite(spriteLayer, deathSprite);
                addSprite(spriteLayer, flashSprite);
                addSprite(spriteLayer, altDeathSprite);
                playerSprite.setVisible(true);
                setLoadProgress(100);
                screenWidth = getWidth();
                // Whatever record 1 holds, byte 0 and maxArea start at 0, so tileEvent treats
                // every warp value above 0 as new.
                if(gameData.loadSaveData(1) != null) {
                    saveBuffer = gameData.loadSaveData(1);
                } else {
                    saveBuffer[0] = 0;
                }
                saveBuffer[0] = 0;
                maxArea = 0;
                // HUD drawing goes into backdropBuffer, which paintGame copies below the play area
                // each frame.
                hudGraphics = backdropBuffer.getGraphics();
                if(hasTitle)
                    GameData.resetCaches();
                setLoadProgress(0);
            } catch (Exception err) {
            }
        }
    }
    public void startGame() {
        startGameThread();
    }
    public void stopGame() {
        stopThreads();
    }
    /**
     * Resets score, lives and level state, reads the "area" preference, clears end images and the
     * level-4 removal list, then fully loads level 1, because resetLevelState set loadedLevel to
     * -1.
     */
    public void resetGame() {
        resetLevelState();
        String area = gameData.getPref("area");
        areaNumber = 0;
        if(area != null) {
            areaNumber = Integer.parseInt(area);
            if(areaNumber > 3) {
                gameData.textFor(230);
                endGameFlag = true;
                levelPending = false;
            }
        }
        removedMonsters = null;
        if(!hasTitle) {
            titleImage = null;
        }
        try {
            if(!hasTitle && useFastPaint) {
                System.gc();
            }
        } catch (Exception err) {
        }
        endImage = null;
        endImageBack = null;
        if(useFastPaint) {
            System.gc();
        }
        pendingKills = 0;
        countdown = -1;
        burstMeter = 0;
        levelNumber = 1;
        stageNumber = 0;
        loadLevel(levelNumber);
    }
    /**
     * Lowers health and schedules a HUD redraw. A smoke puff appears only after the previous one
     * has finished (smokeTimer above 2). The first time health drops below 1, the player sprite is
     * swapped for the death sprite that matches altMode.
     */
    public void damage(int amount) {
        health -= amount;
        redrawHud();
        if(smokeTimer > 2) {
            smokeTimer = 0;
            smokeSprite.setVisible(true);
            smokeSprite.setPosition(cameraX +
                                  (facing == 0 ? viewWidth * 3 / 4 : viewWidth / 4),
                                  cameraY - viewHeight / 2);
            smokeSprite.setFrame(GameData.random(3) * 3);
        }
        if(health < 1 && playerState != STATE_DEAD) {
            endOffsetX = playerSprite.getX();
            // The death sprite starts 10 scaled pixels behind the player, and update slides it
            // further each frame.
            endOffsetX += facing == 0 ?
                          10 * speedNum / speedDen :
                          -(10 * speedNum / speedDen);
            health = 0;
            velocityX = 0;
            velocityY = 0;
            playerState = STATE_DEAD;
            playerSprite.setVisible(false);
            if(exitTimer > TIMER_LIMIT) {
                altDeathSprite.setVisible(exitTimer > TIMER_LIMIT);
                altDeathSprite.setPosition(endOffsetX,
                                      playerSprite.getY());
                altDeathSprite.setFrame(facing == 0 ? 9 : 0);
            } else {
                deathSprite.setVisible(exitTimer <= TIMER_LIMIT);
                deathSprite.setPosition(endOffsetX,
                        playerSprite.
                        getY());
                deathSprite.setFrame(facing == 0 ? 7 : 0);
            }
            needsRepaint = true;
        }
    }
    /**
     * loadedLevel -1 makes the next loadLevel read the level file, and levelPending makes the next
     * update call it.
     */
    public void resetLevelState() {
        loadedLevel = -1;
        levelNumber = 1;
        coinTicks = 0;
        score = 0;
        levelPending = true;
        lives = 4;
    }
    /**
     * In normal mode the box covers one half of the frame: the right half when facing left and the
     * left half when facing right. Duck phase 3 uses insets from settings 164/165, other phases
     * 166/167. With baseViewWidth 48 and inset 4, the box is 16 wide and starts at x 28 when
     * facing left. Alt mode uses the full frame with insets 232/233.
     */
    void setPlayerClip(int phase) {
        if(playerSprite == null) {
            return;
        }
        if(!altMode) {
            if(phase == 3 && facing == 0) {
                playerSprite.setCollisionBox(baseViewWidth / 2 +
                                       gameData.getInt(164),
                                       gameData.getInt(165),
                                       baseViewWidth / 2 -
                                       gameData.getInt(164) * 2,
                                       viewHeight - gameData.getInt(165));
            } else if(phase == 3) {
                playerSprite.setCollisionBox(gameData.getInt(164),
                                       gameData.getInt(165),
                                       baseViewWidth / 2 -
                                       gameData.getInt(164) * 2,
                                       viewHeight -
                                       gameData.getInt(165));
            } else if(facing == 0) {
                playerSprite.setCollisionBox(baseViewWidth / 2 +
                                       gameData.getInt(166),
                                       gameData.getInt(167),
                                       baseViewWidth / 2 -
                                       gameData.getInt(166) * 2,
                                       viewHeight - gameData.getInt(167));
            } else {
                playerSprite.setCollisionBox(gameData.getInt(166),
                                       gameData.getInt(167),
                                       baseViewWidth / 2 -
                                       gameData.getInt(166) * 2,
                                       viewHeight -
                                       gameData.getInt(167));
            }
        } else {
            playerSprite.setCollisionBox(gameData.getInt(232),
                                   gameData.getInt(233),
                                   viewWidth -
                                   gameData.getInt(232) * 2,
                                   viewHeight -
                                   gameData.getInt(233));
        }
    }
    /**
     * Resets the player for a new attempt and places it at the start point. A retry of the same
     * level (not 4 or 5, and 7 or lower) restores changed cells in memory; any other case reads
     * the level file through loadLevelData.
     */
    public void loadLevel(int level) {
        if(useFastPaint) {
            System.gc();
        }
        try {
            if(tempSprite != null) {
                removeTempSprite();
            }
            setPlayerClip(0);
            levelPending = false;
            endGameFlag = false;
            // Progress is saved as the "area" preference when a level above 3 follows a level
            // divisible by 3 and is higher than the stored value; loading 4 after 3 stores "4".
            if(level > 3 && loadedLevel % 3 == 0) {
                String area = gameData.getPref("area");
                if(area == null || level > Integer.parseInt(area)) {
                    gameData.setPref("area", "" + level, true);
                }
            }
            noSaveYet = false;
            needsRepaint = false;
            fallCell = 1999;
            facing = 1;
            health = 100;
            velocityY = 0;
            velocityX = 0;
            playerState = STATE_AIR;
            lastKeys = 0;
            exitTimer = 0;
            scrollState = 0;
            scrollChars = 0;
            scrollY = 0;
            smokeSprite.setVisible(false);
            smokeTimer = 3;
            frameTable = idleFrames;
            frameLimits = walkFrames;
            animIndex = runFrames;
            // If the player is still in alt size, the sprite is rebuilt at base size and the
            // widths are reset.
            if(viewWidth != baseViewWidth) {
                removeSprite(spriteLayer, playerSprite);
                playerSprite = null;
                if(useFastPaint) {
                    System.gc();
                }
                playerSprite = new FrameSprite(playerImage,
                        baseViewWidth,
                        baseViewHeight);
                addSprite(spriteLayer, playerSprite);
                viewWidth = baseViewWidth;
                viewHeight = baseViewHeight;
                playerWidth = viewWidth / 2;
                attackWidth = viewWidth / 2;
            }
            playerSprite.setVisible(true);
            playerSprite.setFrame(0);
            animatedTiles.removeAllElements();
            playerSprite.setVisible(true);
            deathSprite.setVisible(false);
            altDeathSprite.setVisible(false);
            idleCount = 0;
            hitSprite.setVisible(false);
            cursorTicks = 3;
            if(level == loadedLevel && level != 4 && level != 5 && level <= 7) {
                // restore tiles that crumbled during the previous attempt
                for(int i = 0; i < changedTiles.size(); i++) {
                    // Unpacks changedTiles entries: the low 16 bits are the cell and bits 16 to 23
                    // are its original tile. Cell 1234 with tile 30 is stored as 1234 + (30 << 16)
                    // = 1967314.
                    int cellIdx = ((Integer)
                                       changedTiles.elementAt(i)).
                              intValue();
                    tileData[cellIdx & 0xffff] = (byte)
                                                 ((cellIdx & 0xff0000) >> 16);
                    int cell = cellIdx & 0xffff;
                    tileMap.setCell(cell % mapStride,
                                            cell / mapStride,
                                            animMin);
                }
                // Cells that held tile 35 when the level was loaded are set back to 35.
                for(int i = 0; i < spikeCount; i++) {
                    tileData[spikeIndices[i]] = 35;
                }
            } else {
                loadLevelData(level);
            }
        } catch (Exception err) {
            // A failure is only logged, and the player is still placed at startX and startY.
            System.out.println(" error while beginning level : " + err);
        }
        // cameraX and cameraY are the player's left edge and foot line in map pixels; the sprite
        // is drawn viewHeight + 1 above cameraY.
        cameraX = startX;
        cameraY = startY;
        playerX = startX;
        loadedLevel = level;
        effectType = 0;
        playerSprite.setVisible(true);
        redrawHud();
        updateDifficulty();
        stopSounds();
        if(useFastPaint) {
            System.gc();
        }
    }
    /**
     * Draws text with a bitmap font of 42 glyphs stacked in one column, each lineH = height / 42
     * tall and as wide as the image. Lines wrap at words. Lines before scrollLine are laid out
     * without being drawn, and drawing stops at limitY inside the panel. Returns the y below the
     * last line.
     */
    public int drawText(Graphics g, String s, int px, int py, int left, int top,
                        int width) {
        int lineH = fontImage.getHeight() / 42;
        stepRemainder = fontImage.getWidth();
        if(s == null) {
            return 0;
        }
        int column = 0;
        int x = px;
        int y = py;
        String upper = s.toUpperCase();
        int scrollLineLocal = scrollLine;
        g.setClip(left, top, width, lineH);
        // The limit is the panel's current height minus one body tile, one text line and 5 scaled
        // pixels.
        int limitY = scrollY - scrollImage.getHeight() -
                     lineH - 5 * speedNum / speedDen;
        int charsPerLine = width / stepRemainder;
        while(column < upper.length() && y < limitY) {
            char ch = upper.charAt(column);
            if(ch == '\n') {
                if(scrollLineLocal-- < 1) {
                    y += lineH + 1 * speedNum / speedDen;
                }
                x = 0;
                g.setClip(left, y + top, width, lineH);
                column++;
                continue;
            }
            // '!' and '?' are remapped to '[' and '\\', which the letter formula below places at
            // glyphs 40 and 41, after 'Z' at 39. That accounts for 14 + 26 + 2 = 42 glyphs.
            if(ch == '!') ch = '[';
            else if(ch == '?') ch = '\\';
            // At a space, the next word is measured. If it would pass the width, a new line
            // starts, and a space at the start of a line is skipped.
            if(ch == ' ') {
                int wordEnd = column;
                do {
                    wordEnd++;
                } while(wordEnd < upper.length() && upper.charAt(wordEnd) != ' ');
                if(x + (wordEnd - column) * stepRemainder > width) {
                    if(scrollLineLocal < 1) {
                        y += lineH + 1 * speedNum / speedDen;
                    }
                    x = 0;
                    g.setClip(left, y + top, width, lineH);
                    scrollLineLocal--;
                }
                if(x == 0) {
                    column++;
                    continue;
                }
            }
            int glyphIndex = GLYPH_CHARS.indexOf(ch);
            if(glyphIndex == -1) {
                glyphIndex = (ch - 'A') + 14;
            }
            int srcY = glyphIndex * lineH;
            // Each glyph is drawn by clipping to one cell and shifting the whole image up by srcY;
            // lines being skipped for scrolling and rows above 0 are not drawn.
            if(scrollLineLocal < 1 && y >= 0) {
                g.drawImage(fontImage, x + left,
                            y - srcY + top, 0);
            }
            column++;
            x += stepRemainder;
            // W and M take one extra scaled pixel.
            if(ch == 'W' || ch == 'M') {
                x += 1 * speedNum / speedDen;
            }
            if(x > width) {
                if(scrollLineLocal-- < 1) {
                    y += lineH + 1 * speedNum / speedDen;
                }
                x = 0;
                g.setClip(left, y + top, width, lineH);
            }
        }
        return y + lineH;
    }
    /**
     * Plays only if more than a second has passed since the last throttled sound. canPlayAgain
     * applies the same test but leaves lastSoundTime unchanged.
     */
    void playThrottled(int id) {
        if(lastSoundTime + 1000L < System.currentTimeMillis()) {
            playIfEnabled(id);
            lastSoundTime = System.currentTimeMillis();
        }
    }
    boolean canPlayAgain() {
        return lastSoundTime + 1000L < System.currentTimeMillis();
    }
    /**
     * Reads "/l<level>.lvl": a width byte, a height byte, width * height cells, then extra bytes
     * for each marker cell in row-major order. A first pass counts -2 and 35 cells to size the
     * arrays, and a second pass decodes markers. -1 is the start, -2 a warp (1 byte), -3 a region
     * (5 bytes), -4 a moving platform (4 bytes) and -5 a monster (2 bytes).
     */
    public void loadLevelData(int level) {
        System.gc();
        changedTiles.removeAllElements();
        int idx = 0;
        try {
            for(; idx < enemies.size(); idx++) {
                ((Monster)enemies.elementAt(idx)).deactivate();
            }
            enemies.removeAllElements();
            platforms = null;
            clearLayer(platformLayer);
            if(useFastPaint) {
                System.gc();
            }
            platforms = new Vector();
            // A new platform layer is added on every load and the old one is only cleared, so the
            // layer list grows with each level.
            platformLayer = addLayer();
            regionsByCell.clear();
            if(level == 5) {
                spawners = new Vector();
            } else {
                spawners = null;
            }
            DataInputStream is =
                new DataInputStream(
                gameData.getClass().getResourceAsStream(
                    "/l" + level + ".lvl"));
            // readByte is signed, so dimensions above 127 come back negative.
            mapStride = mapWidth = is.readByte();
            mapHeight = is.readByte();
            coinCount = 0;
            TileRegionFiller.instanceCount = 0;
            debugBlock = 50;
            is.readFully(tileData, 0, mapWidth * mapHeight);
            int warpCount = 0;
            spikeCount = 0;
            for(int row = 0; row < mapHeight; row++) {
                for(int col = 0; col < mapWidth; col++) {
                    byte cell = tileData[col + row * mapWidth];
                    if(cell == -2) {
                        warpCount++;
                    } else if(cell == 35) {
                        spikeCount++;
                    }
                }
            }
            warpTable = new int[warpCount][2];
            spikeIndices = new int[spikeCount];
            debugBlock = 60;
            int warpIdx = 0;
            spikeCount = 0;
            for(int row = 0; row < mapHeight; row++) {
                for(int col = 0; col < mapWidth; col++) {
                    int cellPos = row * mapWidth + col;
                    byte cell = tileData[cellPos];
                    if(cell < 0) {
                        if(cell == -2) {
                            byte warpValue = is.readByte();
                            tileData[cellPos] = 36;
                            warpTable[warpIdx][0] = warpValue;
                            warpTable[warpIdx++][1] = cellPos;
                        } else if(cell == -1) {
                            startX = col * tileWidth;
                            // Start y is the bottom of the marker row: row 10 with 16-pixel tiles
                            // gives 176.
                            startY = (row + 1) * tileHeight;
                            playerX = startX / 2;
                            tileData[cellPos] = 0;
                        } else if(cell == -3) {
                            TileRegionFiller region;
                            regionsByCell.put(new Integer(cellPos),
                                              region = new TileRegionFiller(
                                                  this,
                                                  TileRegionFiller.instanceCount++,
                                                  col, row));
                            region.minX = is.readByte();
                            region.minY = is.readByte();
                            region.maxX = is.readByte();
                            region.maxY = is.readByte();
                            region.fillValue = is.readByte();
                            tileData[cellPos] = doorTile;
                        } else if(cell == -4) {
                            // The marker becomes 1, and the run extends until a cell of 4 or more,
                            // which is included, or a next cell of 0 or less, which is not. Cells
                            // 1,2,3,0 give a run of 3; cells 1,2,5 give 3 including the 5. The run
                            // is copied into the platform and cleared from the map.
                            int runLength = 0;
                            tileData[cellPos] = 1;
                            while(tileData[cellPos + runLength++] < 4 &&
                                    tileData[cellPos + runLength] > 0) {
                            }
                            byte[] runData = new byte[runLength];
                            for(int k = 0; k < runLength; k++) {
                                runData[k] = tileData[cellPos + k];
                                tileData[cellPos + k] = 0;
                            }
                            Projectile projectile =
                                new Projectile(col, row,
                                               is.readByte(),
                                               is.readByte(),
                                               is.readByte(),
                                               is.readByte(),
                                               0,
                                               runData,
                                               this);
                            platforms.addElement(projectile);
                            addSprite(platformLayer, projectile.map);
                        } else if(cell == -5) {
                            // The type byte comes before construction, and the following byte
                            // replaces the marker cell; mapCell lets level 4 match kills to marker
                            // positions on reload.
                            Monster monster = new Monster(
                                this, is.readByte(), col, row);
                            monster.mapCell = cellPos;
                            enemies.addElement(monster);
                            tileData[cellPos] = is.readByte();
                        }
                    } else if(cell >= spikeMin && cell <= spikeMax) {
                        // Cells in the spike range are recorded for blinking, up to the 40 slots
                        // of coinIndices.
                        if(coinCount < 40) {
                            coinIndices[coinCount++] = cellPos;
                        }
                    } else if(cell == 35) {
                        spikeIndices[spikeCount++] = cellPos;
                    }
                }
            }
            is.close();
            debugBlock = 65;
            System.gc();
            tileMap = new TileMap(mapWidth, mapHeight, tileImage,
                                        tileWidth, tileHeight,
                                        tileData, getWidth(),
                                        getHeight());
            System.gc();
            debugBlock = 70;
            // Monsters are set up only after tileMap exists, although they were created during
            // parsing.
            for(int n = 0; n < enemies.size(); n++) {
                if(useFastPaint) {
                    System.gc();
                }
                ((Monster)enemies.elementAt(n)).setup();
            }
            tileMap.setOffset(0, 0);
            tileMap.setVisible(true);
            // From here mapWidth and mapHeight are in pixels; code that needs columns divides by
            // tileWidth or uses mapStride.
            mapWidth *= tileWidth;
            mapHeight *= tileHeight;
            // Level 4 keeps removedMonsters across loads. The first load creates it empty, and
            // later loads clear the listed cells and drop monsters whose mapCell matches.
            if(level != 4) {
                removedMonsters = null;
            } else if(removedMonsters == null) {
                removedMonsters = new Vector();
            } else {
                for(int i = 0; i < removedMonsters.size(); i++) {
                    int removedCell = ((Integer)removedMonsters.elementAt(i)).intValue();
                    tileData[removedCell] = 0;
                    tileMap.setCell(removedCell % (mapWidth / tileWidth),
                                    removedCell / (mapWidth / tileWidth),
                                    0);
                    for(int b = 0; b < enemies.size(); b++) {
                        for(int c = 0; c < removedMonsters.size(); c++) {
                            if(((Integer)removedMonsters.elementAt(c)).intValue() ==
                                    ((Monster)enemies.elementAt(b)).mapCell) {
                                // b-- re-checks the element that shifted into the removed slot,
                                // and c = 1000 ends the inner search after one match.
                                enemies.removeElementAt(b--);
                                c = 1000;
                            }
                        }
                    }
                }
            }
        } catch (Exception err) {
            System.out.println(
                err + " while loading in block = " +
                debugBlock);
        }
        if(useFastPaint) {
            System.gc();
        }
    }
    /**
     * Blocked when the cell or the cell one row below lies in wallMin..solidMax, or when the
     * collision box is outside the map horizontally. cell + mapStride has to be inside tileData.
     */
    boolean isBlockedCell(int cell) {
        tileAt = tileData[cell];
        tileBelow = tileData[cell + mapStride];
        if(playerX >= 0 &&
                playerX + playerWidth <= mapWidth) {
            if((tileAt >= wallMin && tileAt <= solidMax) ||
                    (tileBelow >= wallMin && tileBelow <= solidMax)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }
    /**
     * Every third call, shifts the data of two adjacent columns down one row, from the bottom up
     * to row 2. Going bottom-up lets each row receive the old value of the row above before that
     * row is overwritten.
     */
    void shiftRows() {
        slowTick++;
        slowTick %= 3;
        if(slowTick == 0) {
            byte cols = (byte)(mapWidth / tileWidth);
            byte rows = (byte)(mapHeight / tileHeight);
            byte baseCol = (byte)(2 +
                                  GameData.random(cols - 8) / 2);
            for(int row = rows - 1; row > 1; row--) {
                tileData[baseCol * 2 + (row * cols)] =
                    tileData[baseCol * 2 + (row - 1) * cols];
                tileData[baseCol * 2 + 1 + (row * cols)] =
                    tileData[baseCol * 2 + 1 + (row - 1) * cols];
            }
        }
    }
    /**
     * Advances the game by one frame. In order, it handles pending loads and restarts, per-level
     * extras, effects, tile animation, gravity and motion, moving platforms, tiles under the
     * player, ground, ceiling and wall collisions, input, death, camera, animation, attacks,
     * bursts and monsters. Any exception sets crashed.
     */
    public void update(long delta) {
        menuX = (getWidth() - viewWidth) / 4 * (facing == 0 ? 3 : 1);
        // playerX is the collision box's left edge: the whole frame in alt mode, otherwise one
        // half chosen by facing.
        playerX = exitTimer > TIMER_LIMIT ? cameraX : cameraX +
                  (facing == 1 ? 0 : playerWidth);
        if(levelPending) {
            loadLevel(levelNumber);
        }
        try {
            if(restartPending) {
                if(useFastPaint) {
                    System.gc();
                }
                restartPending = false;
                gameData.returnToMenu();
                return;
            }
            // The simulation pauses while the message panel is out (scrollY above 0) and after the
            // game has ended.
            if(scrollY <= 0 && !levelDone) {
                // With stageNumber 4 the meter gains 2 per frame, and the HUD is redrawn only on
                // the frame that crosses TIMER_DISPLAY.
                if(stageNumber > 2) {
                    burstMeter += stageNumber - 2;
                    if(burstMeter > TIMER_DISPLAY &&
                            burstMeter - (stageNumber - 2) <= TIMER_DISPLAY) {
                        redrawHud();
                    }
                }
                if(levelNumber == 4) {
                    dropSpikes();
                } else if(levelNumber == 5 && spawners.size() > 0) {
                    spawnFromSpawners();
                } else if(levelNumber == 9) {
                    shiftRows();
                } else if(countdown > 0) {
                    countdown--;
                    // At 15 frames left, the countdown text is shown in the panel with a sound.
                    if(countdown == 15) {
                        scrollText = gameData.textFor(249);
                        scrollState = 1;
                        playIfEnabled(161);
                    }
                }
                // Effects drift 2 scaled pixels sideways by direction and rise frame * scale / 2,
                // for 7 frames. They are then removed from the layer and from both parallel
                // vectors at the same index, and idx-- re-checks the shifted entry.
                if(effectDirections.size() > 0) {
                    for(int idx = 0; idx < effectDirections.size(); idx++) {
                        FrameSprite effect = (FrameSprite)effectSprites.elementAt(idx);
                        if(effect.getFrame() < 7) {
                            effect.setPosition(effect.getX() +
                                               (((Boolean)effectDirections.elementAt(idx)).booleanValue() ?
                                                -2 * speedNum / speedDen :
                                                2 * speedNum / speedDen),
                                               effect.getY() -
                                               effect.getFrame() * speedNum / speedDen / 2);
                            effect.setFrame(effect.getFrame() + 1);
                        } else {
                            removeSprite(spriteLayer, effect);
                            effectSprites.removeElementAt(idx);
                            effectDirections.removeElementAt(idx--);
                        }
                    }
                }
                if(smokeTimer++ < 3) {
                    smokeSprite.setFrame(smokeSprite.getFrame() + 1);
                    smokeSprite.setVisible(smokeTimer++ < 3);
                }
                // cursorTicks is reset to 0 when the hit marker is shown; it advances one frame
                // per update and hides once the count passes 2.
                if(hitSprite.isVisible()) {
                    if(++cursorTicks > 2) {
                        hitSprite.setVisible(false);
                    } else {
                        hitSprite.setFrame(hitSprite.getFrame() + 1);
                    }
                }
                // Each crumbling cell steps up one tile id per frame until it reaches animMax,
                // then becomes 0 and leaves the list; the map is updated to match.
                for(loopIndex = 0; loopIndex <
                        animatedTiles.size(); loopIndex++) {
                    probeCell = ((Integer)animatedTiles.elementAt(loopIndex)).intValue();
                    cellByte = tileData[probeCell];
                    if(cellByte < animMax) {
                        tileData[probeCell] = (byte)(cellByte + 1);
                    } else {
                        tileData[probeCell] = 0;
                        animatedTiles.removeElementAt(loopIndex--);
                    }
                    tileMap.setCell(probeCell % mapStride,
                                    probeCell / mapStride,
                                    tileData[probeCell]);
                }
                // Gravity adds 2 scaled pixels per frame up to a limit of 6 scaled, or at least 3
                // when speedBoost is 0. At scale 1, velocity goes 0, 2, 4, 6.
                if(!onGround && velocityY < 6 * speedNum / speedDen) {
                    if(speedBoost > 0) {
                        velocityY += 2 * speedNum / speedDen;
                    } else {
                        velocityY += Math.max(3, 2 * speedNum / speedDen);
                    }
                    if(velocityY > 6 * speedNum / speedDen) {
                        velocityY = 6 * speedNum / speedDen;
                    }
                }
                if(playerState != STATE_DEAD) {
                    cameraX += velocityX;
                    cameraY += velocityY;
                    // Friction of 2 scaled pixels per frame applies only while vertical speed is
                    // 0, and it stops at zero.
                    if(velocityX > 0 && velocityY == 0) {
                        velocityX = Math.max(0, velocityX - 2 * speedNum / speedDen);
                    }
                    if(velocityX < 0 && velocityY == 0) {
                        velocityX = Math.min(0, velocityX + 2 * speedNum / speedDen);
                    }
                    // Keeps the player at least 2 pixels from the left and leaves half a frame
                    // plus one tile clear on the right.
                    if(cameraX < 2) {
                        cameraX = 2;
                    } else if(cameraX + viewWidth / 2 + tileWidth > mapWidth) {
                        cameraX = mapWidth - 1 - viewWidth / 2 - tileWidth;
                    }
                }
                for(int idx = 0; idx < platforms.size(); idx++) {
                    ((Projectile)platforms.elementAt(idx)).advance();
                }
                if(playerX < mapWidth - playerWidth && cameraY < mapHeight &&
                        cameraX > 0 && cameraY > 2 * tileHeight) {
                    // How far the feet sit below a tile boundary; 0 means they are aligned.
                    // cameraY 161 with 16-pixel tiles gives 0.
                    stepRemainder = (cameraY - 1) % tileWidth;
                    wasGrounded = onGround;
                    onGround = false;
                    // The cell in the row just above the feet, under the centre of the collision
                    // box.
                    probeCell = (playerX + playerWidth / 2) / tileWidth +
                                (cameraY / tileHeight - 1) * mapStride;
                    cellTile = tileData[probeCell];
                    // Finishing a level adds 500 times the level number and an extra life on every
                    // third level. Level 11 ends the game on image 18, and the game thread pauses
                    // for one second.
                    if(isLevelComplete()) {
                        playIfEnabled(162);
                        spareFlagA = false;
                        score += levelNumber * 500;
                        if(levelNumber % 3 == 0) {
                            lives++;
                        }
                        levelNumber++;
                        if(levelNumber == 11) {
                            if(useFastPaint) {
                                System.gc();
                            }
                            endImageBack = gameData.loadImage(18);
                            endImage = endImageBack;
                            levelDone = true;
                            needsRepaint = true;
                            repaint();
                        } else {
                            levelPending = true;
                        }
                        effectType = 35;
                        Thread.sleep(1000L);
                        return;
                    }
                    // A door cell opens and fills its region, if one was registered at that cell.
                    if(cellTile == doorTile) {
                        tileMap.setCell(probeCell % mapStride,
                                        probeCell / mapStride,
                                        doorOpenTile);
                        tileData[probeCell] = doorOpenTile;
                        TileRegionFiller region =
                            (TileRegionFiller)regionsByCell.get(new Integer(probeCell));
                        if(region != null) {
                            region.fill();
                        }
                        vibrateIfEnabled(50L);
                        playThrottled(167);
                    } else if(cellTile == hazardTile) {
                        damage(100);
                    }
                    // Cells in spikeMin..spikeMax kill, as does hazardTile above. Cells between
                    // solidMax and spikeMin are pickups and are cleared: item ids go to tileEvent,
                    // while freezeTile, boostTile and healTile take effect here.
                    if(cellTile >= spikeMin && cellTile <= spikeMax) {
                        damage(100);
                    } else if(cellTile > solidMax && cellTile < spikeMin) {
                        tileMap.setCell(probeCell % mapStride,
                                        probeCell / mapStride, 0);
                        tileData[probeCell] = 0;
                        if(cellTile >= itemMin && cellTile <= itemMax) {
                            tileEvent(cellTile, probeCell);
                        } else {
                            effectType = 15;
                            if(cellTile == freezeTile) {
                                for(loopIndex = 0; loopIndex < enemies.size(); loopIndex++) {
                                    Monster monster = (Monster)enemies.elementAt(loopIndex);
                                    if(monster.visible) {
                                        monster.changeState(2);
                                    }
                                }
                            } else if(cellTile == boostTile) {
                                speedBoost = 80;
                            } else if(cellTile == healTile) {
                                health += 20;
                                if(health > 100) {
                                    health = 100;
                                }
                                redrawHud();
                            }
                        }
                    }
                    // The cell one row higher, at head height, is also collected if it holds an
                    // item.
                    int above = probeCell - mapWidth / tileWidth;
                    if(above > -1 &&
                            tileData[above] >= itemMin &&
                            tileData[above] <= itemMax) {
                        tileEvent(tileData[above], above);
                        tileData[above] = 0;
                    }
                    // exitTimer counts down each frame, and the HUD is redrawn every 10 frames.
                    // When it reaches exactly TIMER_LIMIT, the normal sprite and tables return and
                    // a reverse flash starts. A value of 350 keeps alt mode for 150 frames.
                    if(--exitTimer > 0) {
                        if(exitTimer % 10 == 0) {
                            redrawHud();
                        }
                        if(exitTimer == TIMER_LIMIT) {
                            removeSprite(spriteLayer, playerSprite);
                            playerSprite = null;
                            if(useFastPaint) {
                                System.gc();
                            }
                            playerSprite = new FrameSprite(playerImage,
                                    baseViewWidth,
                                    baseViewHeight);
                            viewHeight = baseViewHeight;
                            viewWidth = baseViewWidth;
                            addSprite(spriteLayer, playerSprite);
                            attackWidth = viewWidth / 2;
                            attackHeight = viewHeight;
                            playerWidth = viewWidth / 2;
                            updateDifficulty();
                            animIndex = runFrames;
                            frameTable = idleFrames;
                            frameLimits = walkFrames;
                            flashDir = -3;
                            playThrottled(165);
                        }
                    } else {
                        exitTimer = 0;
                    }
                    // Ground is tested only when not rising, and only if the feet are aligned,
                    // would pass a boundary this frame, or rest on a platform. Cells in
                    // solidMin..solidMax count as ground, except ids 9 and 27.
                    if(velocityY > -1) {
                        if(stepRemainder == 0 || stepRemainder < velocityY || onPlatform) {
                            probeCell = (playerX + playerWidth / 2) / tileWidth +
                                        cameraY / tileHeight * mapStride;
                            cellTile = tileData[probeCell];
                            onGround = cellTile >= solidMin &&
                                       cellTile <= solidMax &&
                                       cellTile != 9 &&
                                       cellTile != 27;
                            onPlatform = onPlatform && !onGround;
                            // If the tile above the ground cell is solid too, the player is inside
                            // a wall and is pushed one tile against its motion.
                            if(onGround) {
                                byte aboveTile = tileData[probeCell - mapWidth / tileWidth];
                                if(aboveTile >= solidMin &&
                                        aboveTile <= solidMax &&
                                        aboveTile != 9 &&
                                        aboveTile != 27) {
                                    cameraX += velocityX < 0 ? tileWidth : -tileWidth;
                                }
                            }
                            // The platform stood on last frame moves the player by its vertical
                            // delta once.
                            if(onPlatform) {
                                onPlatform = false;
                                Projectile platform = (Projectile)platforms.elementAt(platformIndex);
                                cameraY += platform.deltaY;
                                platformIndex = -1;
                            }
                            // The test uses a vertical window around the platform top, widened by
                            // 3 pixels and the speed, and an overlap with the point two-thirds
                            // across the box. A hit snaps the feet to the platform and carries the
                            // player by stepX * direction unless the platform is paused. Its
                            // deltas are stored for the next jump, and idx = 100 ends the loop, so
                            // this assumes fewer than 100 platforms.
                            for(int idx = 0; idx < platforms.size(); idx++) {
                                Projectile projectile = (Projectile)platforms.elementAt(idx);
                                if(cameraY + 3 + velocityY > projectile.currentY &&
                                        cameraY - 3 - velocityY - projectile.pathLength * 2 < projectile.currentY &&
                                        playerX + playerWidth * 2 / 3 + Math.abs(velocityX) >= projectile.currentX &&
                                        playerX - Math.abs(velocityX) + playerWidth * 2 / 3 <=
                                        projectile.currentX + projectile.dataLength) {
                                    onPlatform = true;
                                    onGround = true;
                                    cameraX += projectile.pauseCounter == 0
                                               ? projectile.stepX * projectile.direction
                                               : 0;
                                    cameraY = projectile.currentY + 1;
                                    platformIndex = idx;
                                    idx = 100;
                                    stepRemainder = 0;
                                    velocityY = 0;
                                    velocityX = 0;
                                    bounceVx = projectile.deltaX;
                                    bounceVy = projectile.deltaY;
                                }
                            }
                            if(onGround && !onPlatform) {
                                bounceVx = 0;
                                bounceVy = 0;
                            }
                            // On landing partway into a tile, the player is lifted to its top with
                            // a short vibration. Normal mode stops horizontal motion and alt mode
                            // keeps a third of it.
                            if(onGround && stepRemainder > 0) {
                                cameraY -= stepRemainder;
                                vibrateIfEnabled(50L);
                                if(!altMode) {
                                    velocityX = 0;
                                } else {
                                    animFrame = facing == 0 ? 0 : 15;
                                    velocityX /= 3;
                                }
                                if(canPlayAgain()) {
                                    playTone(80, 20);
                                }
                            }
                            if(onGround) {
                                if(exitTimer > TIMER_LIMIT && Math.abs(velocityX) > maxRunSpeed) {
                                    velocityX /= 2;
                                }
                                velocityY = 0;
                                // Landing on an id in animMin..animMax starts it crumbling; it is
                                // recorded once for animation and once for restoring on retry.
                                if(cellTile >= animMin &&
                                        cellTile <= animMax &&
                                        animatedTiles.indexOf(new Integer(probeCell)) == -1) {
                                    animatedTiles.addElement(new Integer(probeCell));
                                    changedTiles.addElement(new Integer(probeCell + (cellTile << 16)));
                                }
                            }
                        }
                    } else {
                        // While rising, a wall cell above the head stops the jump and moves the
                        // player down out of it.
                        onPlatform = false;
                        if(cameraY - viewHeight - 2 * speedNum / speedDen > 0) {
                            cellTile = tileData[(cameraX + viewWidth / 2) / tileWidth +
                                                (cameraY - viewHeight - 2 * speedNum / speedDen) /
                                                tileHeight * mapStride];
                            if(cellTile >= wallMin && cellTile <= solidMax) {
                                velocityY = 0;
                                cameraY += tileWidth - (cameraY - viewHeight - 2 * speedNum / speedDen) %
                                           tileHeight;
                            }
                        }
                    }
                    // Moving right, or standing while facing right, the front cell is tested. Each
                    // blocked step moves the player left by its overlap plus one scaled pixel, and
                    // lifts it a tile if the cell behind is blocked too. Both directions share at
                    // most 5 steps through stepCount.
                    int stepCount = 0;
                    if((facing == 1 && velocityX == 0) || velocityX > 0) {
                        probeCell = playerCell();
                        while(isBlockedCell(probeCell) && stepCount++ < 5 && health > 0) {
                            velocityX = 0;
                            cameraX -= (playerX + playerWidth) % tileWidth +
                                       Math.max(1, speedNum / speedDen);
                            if(isBlockedCell(playerCell() - 1)) {
                                cameraY -= tileHeight;
                            }
                            playerX = exitTimer > TIMER_LIMIT
                                      ? cameraX
                                      : cameraX + (facing == 1 ? 0 : playerWidth);
                            probeCell = playerCell();
                        }
                    }
                    if((facing == 0 && velocityX == 0) || velocityX < 0) {
                        probeCell = playerCell();
                        while(isBlockedCell(probeCell) && stepCount++ < 5 && health > 0) {
                            velocityX = 0;
                            // Moves right to the next tile boundary: playerX 37 with 16-pixel
                            // tiles moves 16 - 5 = 11 pixels, to 48.
                            cameraX -= playerX % tileWidth - tileWidth;
                            if(isBlockedCell(playerCell() + 1)) {
                                cameraY -= tileHeight;
                            }
                            playerX = exitTimer > TIMER_LIMIT
                                      ? cameraX
                                      : cameraX + (facing == 1 ? 0 : playerWidth);
                            probeCell = playerCell();
                        }
                    }
                } else {
                    onGround = false;
                }
                if(vibrateRequested) {
                    vibrateIfEnabled(20L);
                    vibrateRequested = false;
                }
                if(health > 0) {
                    if(hudRedrawTimer > 0) {
                        redrawHud();
                    }
                    // On ground and not attacking: UP jumps once per press, adding the platform's
                    // deltas, because jumpStarted is cleared only on key release. Ducking ends on
                    // release and otherwise counts duckTicks. DOWN starts a duck in the chosen
                    // direction.
                    if(onGround && !attacking) {
                        if(UP == actionType) {
                            if(!jumpStarted) {
                                velocityY = -jumpSpeed + bounceVy;
                                velocityX += bounceVx;
                            }
                            jumpStarted = true;
                        } else if(playerState >= 3 && playerState <= 4) {
                            if(actionType == 0) {
                                playerState = facing;
                                setPlayerClip(0);
                                duckTicks = 0;
                            } else if(actionDir == 0) {
                                duckTicks++;
                            }
                        } else if(DOWN == actionType) {
                            if(actionDir == LEFT) {
                                facing = 0;
                            } else if(actionDir == RIGHT) {
                                facing = 1;
                            }
                            playerState = 3 + facing;
                            animFrame = frameTable[playerState];
                            setPlayerClip(3);
                        }
                        if(playerState < 3 || playerState > 4) {
                            if(LEFT == actionDir) {
                                if(facing == 1) {
                                    // Turning moves cameraX by half a frame, which keeps the
                                    // collision box in place: facing right, playerX equals
                                    // cameraX, and after turning left it is (cameraX - viewWidth /
                                    // 2) + playerWidth, the same value.
                                    cameraX -= viewWidth / 2;
                                }
                                if(altMode & jumpStarted) {
                                    cameraX -= 3 * speedNum / speedDen;
                                }
                                // Probes one scaled pixel ahead at chest height and accelerates
                                // only if that cell is free, capping speed at maxRunSpeed.
                                probeCell = (playerX - speedNum / speedDen) / tileWidth +
                                            ((cameraY - 2) / tileHeight - 1) * mapStride;
                                if(!isBlockedCell(probeCell)) {
                                    velocityX -= accelStep;
                                    stepRemainder = -maxRunSpeed;
                                    if(velocityX < stepRemainder) {
                                        velocityX = stepRemainder;
                                    }
                                }
                                facing = 0;
                                setPlayerClip(0);
                                menuX = cameraXs[1 + facing];
                            } else if(RIGHT == actionDir) {
                                if(facing == 0) {
                                    cameraX += viewWidth / 2;
                                }
                                if(altMode & jumpStarted) {
                                    cameraX += 3 * speedNum / speedDen;
                                }
                                probeCell = (playerX + playerWidth + speedNum / speedDen) / tileWidth +
                                            ((cameraY - 2) / tileHeight - 1) * mapStride;
                                if(!isBlockedCell(probeCell)) {
                                    velocityX += accelStep;
                                    stepRemainder = maxRunSpeed;
                                    if(velocityX > stepRemainder) {
                                        velocityX = stepRemainder;
                                    }
                                }
                                facing = 1;
                                setPlayerClip(0);
                                menuX = cameraXs[1 + facing];
                            }
                        }
                    } else if(LEFT == actionDir) {
                        if(facing == 1) {
                            cameraX -= tileWidth / 2;
                        }
                        velocityX -= 2 * speedNum / speedDen;
                        if(velocityX < -4 * speedNum / speedDen) {
                            velocityX = -4 * speedNum / speedDen;
                        }
                        facing = 0;
                        setPlayerClip(0);
                    } else if(RIGHT == actionDir) {
                        if(facing == 0) {
                            cameraX += tileWidth / 2;
                        }
                        velocityX += 2 * speedNum / speedDen;
                        if(velocityX > 4 * speedNum / speedDen) {
                            velocityX = 4 * speedNum / speedDen;
                        }
                        facing = 1;
                        setPlayerClip(0);
                    }
                    // An attack lasts 3 ticks. A burst shot needs the 0 key, a full meter and
                    // normal mode, and it empties the meter.
                    if(STATE_ATTACK == pendingAction && !attacking) {
                        playerState = altMode ? facing : STATE_ATTACK;
                        effectType = 2;
                        attackTicks = 3;
                        attacking = true;
                        if(pendingBurst && burstMeter > TIMER_DISPLAY && !altMode) {
                            PatrolAnimator patrol =
                                new PatrolAnimator(facing == 0 ? PatrolAnimator.DIR_REVERSE : PatrolAnimator.DIR_FORWARD, 8,
                                                   cameraX + viewWidth / 2,
                                                   cameraY - viewHeight / 2 - 5 * speedNum / speedDen,
                                                   patrolImage);
                            addSprite(effectLayer, patrol.frame);
                            projectiles.addElement(patrol);
                            burstMeter = 0;
                            redrawHud();
                        }
                        pendingBurst = false;
                        if(!altMode) {
                            if(onGround) {
                                velocityX = 0;
                            }
                        } else {
                            playerState = facing;
                            animFrame = frameTable[playerState];
                        }
                    }
                } else if(idleCount < (exitTimer > TIMER_LIMIT ? 5 : 4)) {
                    FrameSprite effectSprite = exitTimer > TIMER_LIMIT
                                               ? altDeathSprite
                                               : deathSprite;
                    int frameNo;
                    if(facing == 0) {
                        frameNo = (exitTimer > TIMER_LIMIT ? 9 : 7) - ++idleCount;
                    } else {
                        idleCount = frameNo = idleCount + 1;
                    }
                    effectSprite.setFrame(frameNo);
                    endOffsetX += facing == 0 ? 2 * speedNum / speedDen : -(2 * speedNum / speedDen);
                    effectSprite.setPosition(endOffsetX, effectSprite.getY());
                }
                if(invulnTicks > 0) {
                    invulnTicks--;
                }
                if(speedBoost > 0) {
                    speedBoost--;
                }
                // Falling below the map kills the player.
                if(cameraY > mapHeight) {
                    damage(100);
                    playerState = STATE_DEAD;
                }
                // The screen offset puts the player at anchor cameraXs[0], clamped to the map.
                // After 5 duck ticks the view lowers by 5 pixels per tick, up to hudHeight -
                // viewHeight - 12.
                screenX = cameraXs[0] - cameraX;
                if(duckTicks > 5) {
                    screenY = horizonY - cameraY -
                              Math.min((duckTicks - 5) * 5,
                                       hudHeight - viewHeight - 12);
                } else {
                    screenY = horizonY - cameraY;
                }
                if(screenX > 0) {
                    screenX = 0;
                } else if(screenX < -(mapWidth - getWidth())) {
                    screenX = -mapWidth + getWidth();
                }
                if(screenY > 0) {
                    screenY = 0;
                } else if(screenY < -(mapHeight - hudHeight)) {
                    screenY = -mapHeight + hudHeight;
                }
                prevState = playerState;
                // When standing still, the idle frames cycle animIndex[facing] + walkTick % 3 (% 4
                // in alt mode). Otherwise the state follows velocity: on ground by its sign, in
                // the air STATE_JUMP + facing * 2 + falling, so facing right while falling gives
                // 9.
                if(velocityX == 0 &&
                        (playerState < 3 || playerState >= 6) &&
                        velocityY == 0) {
                    if(altMode && stopFrames == null) {
                        animFrame = animIndex[facing];
                    } else {
                        animFrame = animIndex[facing] +
                                    ++walkTick % (exitTimer > TIMER_LIMIT ? 4 : 3);
                    }
                } else {
                    if(playerState != STATE_DEAD) {
                        if(onGround) {
                            if(velocityX > 0) {
                                playerState = STATE_FACE_RIGHT;
                            } else if(velocityX < 0) {
                                playerState = STATE_FACE_LEFT;
                            }
                        } else {
                            playerState = STATE_JUMP + facing * 2 + (velocityY > 0 ? 1 : 0);
                            animFrame = frameTable[playerState];
                        }
                    }
                    // The animation restarts at frameTable[state] on a state change or past
                    // frameLimits. A duck steps back one frame instead, and the increment after
                    // drawing holds it still.
                    if(playerState != STATE_ATTACK &&
                            (prevState != playerState ||
                             animFrame > frameLimits[playerState] ||
                             idleCount >= (exitTimer > TIMER_LIMIT ? 5 : 4))) {
                        if(playerState != STATE_DUCK && playerState != STATE_DUCK + 1) {
                            animFrame = frameTable[playerState];
                        } else {
                            animFrame--;
                        }
                        // The death animation is over. A life is lost; below 0, the game ends on
                        // the title image, otherwise the level reloads. The game thread then
                        // pauses for a second.
                        if(playerState == STATE_DEAD ||
                                idleCount >= (exitTimer > TIMER_LIMIT ? 5 : 4)) {
                            if(useFastPaint) {
                                System.gc();
                            }
                            lives--;
                            playerSprite.setVisible(false);
                            if(lives < 0) {
                                playIfEnabled(164);
                                clearLayer(platformLayer);
                                platforms.removeAllElements();
                                levelDone = true;
                                spawners = null;
                                if(useFastPaint) {
                                    System.gc();
                                }
                                if(!hasTitle) {
                                    System.gc();
                                    titleImage = gameData.loadImage(17);
                                }
                                endImage = titleImage;
                                effectType = 30;
                            } else {
                                playIfEnabled(163);
                                levelPending = true;
                                effectType = 25;
                                if(levelNumber == 5) {
                                    spawnFromSpawners();
                                }
                            }
                            if(useFastPaint) {
                                System.gc();
                            }
                            Thread.sleep(1000L);
                        }
                    }
                }
                // Normal-mode attack frames are 12 - attackTicks facing right and 11 + attackTicks
                // facing left. The hit box starts a quarter frame behind the occupied half.
                if(attacking) {
                    if(!altMode) {
                        if(facing == 1) {
                            animFrame = 12 - attackTicks;
                        } else {
                            animFrame = 11 + attackTicks;
                        }
                        attackLeft = cameraX + (facing == 1 ? playerWidth : 0);
                        attackLeft -= viewWidth / 4;
                        attackTop = cameraY - viewHeight;
                    } else {
                        attackLeft = cameraX;
                        attackTop = cameraY - viewHeight;
                    }
                    // Hits land only when attackTicks is 2. Monsters in phase 2 or of types 4 to 6
                    // are immune, and others are knocked back 4 scaled pixels. Level 4 kills are
                    // remembered, and level 5 kills queue a respawn 70 frames later, with the Rect
                    // fields reused as position, type and countdown.
                    if(attackTicks < 3 && attackTicks > 1) {
                        for(int idx = 0; idx < enemies.size(); idx++) {
                            if(((Monster)enemies.elementAt(idx)).visible) {
                                Monster monster = (Monster)enemies.elementAt(idx);
                                if(monster.posX + monster.sprite.boundsX +
                                        monster.sprite.boundsWidth >= attackLeft &&
                                        monster.posX <= attackLeft + attackWidth &&
                                        monster.posY + monster.sprite.boundsY +
                                        monster.sprite.boundsHeight >= attackTop &&
                                        monster.posY <= attackTop + attackHeight &&
                                        monster.phase != 2 &&
                                        (monster.monsterType < 4 || monster.monsterType > 6)) {
                                    if(monster.hitPoints > attackDamage) {
                                        playTone(80, 20);
                                    }
                                    monster.takeDamage(attackDamage,
                                                       facing == 0 ? -4 * speedNum / speedDen :
                                                       4 * speedNum / speedDen);
                                    if(altMode) {
                                        velocityX /= 3;
                                    }
                                    if(!hitSprite.isVisible()) {
                                        cursorTicks = 0;
                                        hitSprite.setVisible(true);
                                        hitSprite.setFrame(monster.hitPoints % 3 * 3);
                                        hitSprite.setPosition(monster.posX +
                                                              (monster.sprite.getTileWidth() -
                                                               hitSprite.getTileWidth()) / 2,
                                                              monster.posY +
                                                              (monster.sprite.getTileHeight() -
                                                               hitSprite.getTileHeight()) / 2);
                                    }
                                    if(levelNumber == 4 && monster.hitPoints < 1) {
                                        removedMonsters.addElement(new Integer(monster.mapCell));
                                    } else if(levelNumber == 5 && monster.hitPoints < 1) {
                                        spawners.addElement(new Rect(monster.posX, monster.posY,
                                                                     monster.monsterType, 70));
                                    }
                                }
                            }
                        }
                    }
                    attackTicks--;
                    if(attackTicks == 0) {
                        attacking = false;
                    }
                    // In alt mode the decrement is undone while airborne, so the attack lasts
                    // until landing.
                    if(altMode && !onGround) {
                        attackTicks++;
                    }
                    if(altMode && !onGround) {
                        if(stopFrames != null) {
                            animFrame = facing == 0
                                        ? (onGround ? 12 + attackTicks : (velocityY < 0 ? 10 : 9))
                                        : (onGround ? 0 + attackTicks : (velocityY < 0 ? 5 : 6));
                        } else {
                            playerState = STATE_JUMP + facing * 2 + (velocityY > 0 ? 1 : 0);
                            animFrame = frameTable[playerState];
                        }
                    }
                }
                // A burst stays live while its frameCounter is above 0. The first visible, living
                // monster it overlaps takes 40 damage, an effect spawns, and the burst is removed.
                for(int idx = 0; idx < projectiles.size(); idx++) {
                    PatrolAnimator patrol = (PatrolAnimator)projectiles.elementAt(idx);
                    patrol.update();
                    if(patrol.frameCounter > 0) {
                        for(int j = 0; j < enemies.size(); j++) {
                            Monster monster = (Monster)enemies.elementAt(j);
                            if(monster.visible && monster.hitPoints > 0 &&
                                    monster.sprite.overlaps(patrol.frame)) {
                                monster.takeDamage(40,
                                                   facing == 0 ? -4 * speedNum / speedDen :
                                                   4 * speedNum / speedDen);
                                spawnEffect(monster.posX, monster.posY, monster.facing == 0);
                                removeSprite(effectLayer, patrol.frame);
                                projectiles.removeElementAt(idx--);
                                break;
                            }
                        }
                    } else {
                        removeSprite(effectLayer, patrol.frame);
                        projectiles.removeElementAt(idx--);
                    }
                }
                // flashDir counts toward 0 from -3 (leaving alt mode) or 3 (entering it), nudging
                // the player 1 scaled pixel per frame and hiding the player sprite. Facing right
                // from -3, the frames shown are 2, 1, 0.
                boolean flashing = flashDir != 0;
                if(flashing) {
                    if(flashDir < 0) {
                        flashSprite.setFrame(facing == 1 ? -1 - flashDir++ : 6 + flashDir++);
                        cameraX += facing == 0 ? 1 * speedNum / speedDen : -(1 * speedNum / speedDen);
                    } else {
                        flashSprite.setFrame(facing == 0 ? 3 + flashDir-- : 3 - flashDir--);
                        cameraX += facing == 0 ? -1 * speedNum / speedDen : 1 * speedNum / speedDen;
                    }
                    flashSprite.setPosition(cameraX,
                                            cameraY - (flashDir < 0 ? altViewHeight : baseViewHeight));
                }
                flashSprite.setVisible(flashing);
                playerSprite.setVisible(!flashing && health > 0);
                playerSprite.setPosition(cameraX, cameraY - viewHeight - 1);
                playerSprite.setFrame(animFrame);
                // Frames advance automatically only on ground or while dead; airborne frames are
                // set explicitly above.
                if(onGround || playerState == STATE_DEAD) {
                    animFrame++;
                }
                for(loopIndex = 0; loopIndex < enemies.size(); loopIndex++) {
                    // A monster whose update returns false is removed, and loopIndex-- re-checks
                    // the shifted slot.
                    if(!((Monster)enemies.elementAt(loopIndex)).update()) {
                        enemies.removeElementAt(loopIndex--);
                    }
                }
                // Recorded cells at or below animThreshold show spikeMin + blinkPhase and the rest
                // show altAnimBase + blinkPhase. blinkPhase goes 0, 1, 2, 3, 2, 1, 0.
                for(loopIndex = 0; loopIndex < coinCount; loopIndex++) {
                    cellByte = tileData[coinIndices[loopIndex]];
                    if(cellByte <= animThreshold) {
                        tileMap.setCell(coinIndices[loopIndex] % tileMap.getColumns(),
                                        coinIndices[loopIndex] / tileMap.getColumns(),
                                        blinkPhase + spikeMin);
                    } else {
                        tileMap.setCell(coinIndices[loopIndex] % tileMap.getColumns(),
                                        coinIndices[loopIndex] / tileMap.getColumns(),
                                        blinkPhase + altAnimBase);
                    }
                }
                if(blinkPhase == 0) {
                    blinkDown = false;
                }
                if(blinkPhase == 3) {
                    blinkDown = true;
                }
                if(blinkDown) {
                    blinkPhase--;
                } else {
                    blinkPhase++;
                }
            }
        } catch (Exception err) {
            crashed = true;
        }
    }
    /**
     * Copies HUD layout positions and sizes from settings into fields for redrawHud.
     */
    void setupCoinsAndHud() {
        unusedHud = gameData.getInt(170);
        hudBarHeight = gameData.getInt(171);
        healthScale = gameData.getInt(172);
        spareHud = gameData.getInt(173);
        barX = gameData.getInt(302);
        barWidth = gameData.getInt(304);
        barY = gameData.getInt(304);
        sunX = gameData.getInt(164);
        barY = gameData.getInt(303);
        scoreX = gameData.getInt(300);
        scoreY = gameData.getInt(301);
        scoreDisplayX = gameData.getInt(174);
        scoreDisplayY = gameData.getInt(175);
        livesX = gameData.getInt(178);
        livesY = gameData.getInt(179);
    }
    /**
     * The redraw is deferred. The first call arms a count of 3 and update keeps calling while it
     * is positive, so the drawing happens on the third call after arming and several changes share
     * one redraw.
     */
    void redrawHud() {
        try {
            if(!hudPending) {
                hudPending = true;
                hudRedrawTimer = 3;
            } else if(--hudRedrawTimer == 0) {
                hudPending = false;
                hudGraphics.setClip(0, 0,
                                    backdropBuffer.getWidth(),
                                    backdropBuffer.getHeight());
                int barHeight = Math.max(0, health * healthScale) / 100;
                // Filled bar height in proportion to health; a 40-pixel bar at health 75 is filled
                // 30 pixels.
                int healthHeight = hudBarHeight * health / 100;
                hudGraphics.setClip(0, 0, screenWidth, hudBarHeight);
                hudGraphics.setColor(16711680);
                hudGraphics.fillRect(barX, 0, barWidth,
                                     hudBarHeight - healthHeight);
                hudGraphics.drawImage(backdropImage, 0, 0, 0);
                if(burstMeter > TIMER_DISPLAY) {
                    hudGraphics.drawImage(sunImage, sunX, 0, 0);
                }
                hudGraphics.setClip(barX, hudBarHeight - healthHeight,
                                    barWidth, healthHeight);
                hudGraphics.drawImage(hudBar, barX, barY, 0);
                // The edge image is half shown: its left half in normal mode and its right half in
                // alt mode.
                int halfEdge = hudEdgeImage.getWidth() / 2;
                hudGraphics.setClip(screenWidth - halfEdge, 0,
                                    halfEdge,
                                    hudEdgeImage.getHeight());
                hudGraphics.drawImage(hudEdgeImage,
                                      screenWidth -
                                      (exitTimer > TIMER_LIMIT ? halfEdge * 2 :
                                       halfEdge), 0, 0);
                drawDigits(hudGraphics, scoreDisplayX, scoreDisplayY,
                           score, 5);
                drawDigits(hudGraphics, livesX, livesY, lives, 1);
                drawDigits(hudGraphics, scoreX, scoreY, stageNumber, 1);
            }
        } catch (Exception err) {
        }
    }
    /**
     * numberImage is a strip of digits 0 to 9 stacked vertically. Digits are drawn right to left
     * through a one-digit clip, so 1234 with 5 digits shows 01234, and higher digits are dropped.
     */
    void drawDigits(Graphics g, int x, int y, int value, int digits) {
        int digitH = numberImage.getHeight() / 10;
        int digitW = numberImage.getWidth() + 1;
        g.setColor(14352213);
        for(int pos = digits - 1; pos >= 0; pos--) {
            g.setClip(x + pos * digitW, y, digitW, digitH);
            g.drawImage(numberImage, x + pos * digitW, y - (value % 10) *
                        digitH, Graphics.TOP | Graphics.LEFT);
            value /= 10;
        }
    }
    public void removeTempSprite() {
        removeSprite(spriteLayer, tempSprite);
        tempSprite = null;
    }
    /**
     * Each level's exit is a region in tile units. Level 3 needs stageNumber above 1; otherwise
     * the player is sent back to the start with a message. Level 10 ends when the countdown
     * reaches 0.
     */
    public boolean isLevelComplete() {
        if(levelNumber == 1) {
            return cameraX < 6 * tileWidth && cameraY < 10 * tileWidth;
        } else if(levelNumber == 2) {
            return cameraX < 2 * tileWidth;
        } else if(levelNumber == 3) {
            if(cameraX > 20 * tileWidth && cameraY > 62 * tileHeight) {
                if(stageNumber > 1) {
                    return true;
                }
                cameraX = startX;
                cameraY = startY;
                scrollText = gameData.textFor(302);
                playIfEnabled(161);
                scrollState = 1;
            }
        } else if(levelNumber == 4) {
            return cameraX < 4 * tileWidth && cameraY < 22 * tileHeight;
        } else if(levelNumber == 5) {
            return cameraX > 56 * tileWidth && cameraY > 11 * tileHeight;
        } else if(levelNumber == 6) {
            return cameraX > 46 * tileWidth && cameraY < 6 * tileHeight;
        } else if(levelNumber == 7) {
            return cameraX > 55 * tileWidth && cameraY > 21 * tileHeight;
        } else if(levelNumber == 8) {
            return cameraX > 37 * tileWidth;
        } else if(levelNumber == 9) {
            return cameraX > 66 * tileWidth && cameraY > 13 * tileHeight;
        } else if(levelNumber == 10) {
            return countdown == 0;
        }
        return false;
    }
    /**
     * Rect fields are reused: left and top are the position, right the monster type, bottom a
     * countdown. The post-decrement test spawns on the call that sees 0, so 70 spawns on the 71st
     * call, in the cell at (left + 1) / tileWidth.
     */
    void spawnFromSpawners() {
        for(int idx = 0; idx < spawners.size(); idx++) {
            Rect spawn = (Rect) spawners.elementAt(idx);
            if(spawn.bottom-- < 1) {
                Monster monster = new Monster(this, spawn.right,
                        (spawn.left + 1) /
                        tileWidth, (spawn.top + 1) / tileHeight);
                monster.setup();
                enemies.addElement(monster);
                spawners.removeElementAt(idx--);
            }
        }
    }
    /**
     * The cell at the leading edge of the collision box, in the row above a point 2 pixels over
     * the feet; alt mode measures a tile in from the frame edges.
     */
    int playerCell() {
        if(!altMode) {
            return (facing == 1 ? (playerX + playerWidth) / tileWidth : playerX / tileWidth) +
                   ((cameraY - 2) / tileHeight - 1) * mapStride;
        }
        return (facing == 1 ? (playerX + viewWidth - tileWidth) / tileWidth : (playerX + tileWidth) / tileWidth) +
               ((cameraY - 2 * speedNum / speedDen) / tileHeight - 1) * mapStride;
    }
    /**
     * The sprite and its direction are appended at the same index of the parallel vectors that
     * update animates.
     */
    public void spawnEffect(int x, int y, boolean dir) {
        effectDirections.addElement(new Boolean(dir));
        FrameSprite effectSprite = new FrameSprite(effectImage,
                                       gameData.getInt(150),
                                       gameData.getInt(151));
        effectSprite.setVisible(true);
        effectSprite.setPosition(x, y);
        effectSprites.addElement(effectSprite);
        addSprite(spriteLayer, effectSprite);
    }
    public void spawnEffect(int x, int y) {
        spawnEffect(x, y, facing == 0);
    }
    /**
     * Every 30 calls, walks fallCell back one cell per map column, turning each into tile 39 with
     * spikeMin above it. Its coinIndices entry moves up one row; if it has none, the search runs
     * off the array and the exception is swallowed.
     */
    private void dropSpikes() {
        tickCounter++;
        tickCounter %= 30;
        if(tickCounter == 0) {
            for(int col = 0; col < mapWidth / tileWidth; col++) {
                tileData[fallCell] = 39;
                tileData[fallCell - mapWidth / tileWidth] = spikeMin;
                int slot = 0;
                try {
                    while(coinIndices[slot] != fallCell) {
                        slot++;
                    }
                    coinIndices[slot] = fallCell - mapWidth / tileWidth;
                } catch (Exception err) {
                }
                fallCell--;
            }
        }
    }
    /**
     * Non-game states go to paintOverlay. The game draws the end image if the game is over;
     * otherwise the sky, tile map, layers (platforms, sprites, effects, overlay), message, HUD
     * buffer and message panel, in that order.
     */
    public void paintGame(Graphics g) {
        if(gameData.state != 2) {
            paintOverlay(g);
            return;
        }
        try {
            if(levelDone) {
                g.drawImage(endImage, 0, 0, 0);
                return;
            }
            g.setClip(0, 0, getWidth(), hudHeight);
            if(!useBackdrop) {
                g.fillRect(0, 0, getWidth(), getHeight());
                // Ten bands, each 15 scaled pixels tall, with a colour derived from the band
                // index; bands above the top are skipped.
                int bandY = screenY * scrollScale / 100;
                int bandH = 15 * speedNum / speedDen;
                for(int band = 0; band < 10; band++) {
                    g.setColor((15597568 * (10 - band) / 15 & 0xff0000) +
                               3145728 + 255);
                    if(bandY + bandH > 0) {
                        g.fillRect(0, bandY, getWidth(), bandH);
                    }
                    bandY += bandH;
                }
            } else {
                // Two copies of the backdrop tile, side by side, move at an eighth of the map's
                // horizontal offset.
                g.drawImage(backdropTileImage, tileMap.getOffsetX() / 8 %
                            backdropTileImage.getWidth(),
                            screenY * scrollScale / 100, Graphics.TOP | Graphics.LEFT);
                g.drawImage(backdropTileImage, tileMap.getOffsetX() / 8 %
                            backdropTileImage.getWidth() +
                            backdropTileImage.getWidth(),
                            screenY * scrollScale / 100, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, screenWidth, hudHeight);
            tileMap.setOffset(screenX, screenY);
            tileMap.paint(g);
            drawLayer(platformLayer, g,
                      tileMap.getOffsetX(),
                      tileMap.getOffsetY());
            drawLayer(spriteLayer, g, screenX, screenY);
            drawLayer(effectLayer, g,
                      tileMap.getOffsetX(),
                      tileMap.getOffsetY());
            drawLayer(overlayLayer, g,
                      tileMap.getOffsetX(),
                      tileMap.getOffsetY());
            g.setClip(0, 0, getWidth(), getHeight());
            if(messageTimer > 0) {
                messageTimer--;
                g.setColor(0);
                g.drawString(messageText,
                             getWidth() / 2,
                             getHeight() / 2,
                             Graphics.BASELINE | Graphics.HCENTER);
            }
            g.drawImage(backdropBuffer, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
            if(scrollState > 0 || scrollY > 0) {
                int scrollH = scrollImage.getHeight();
                g.setColor(200, 200, 200);
                // The panel eases open by a quarter of the remaining distance plus 3 pixels per
                // frame and closes by a quarter of its height plus 3. With hudHeight 160 it opens
                // 0, 43, 75.
                if(scrollState > 0 && scrollY < hudHeight - 3) {
                    scrollY += (hudHeight - scrollY) / 4 + 3;
                } else if(scrollState == 0 && scrollY > 0) {
                    scrollY -= scrollY / 4 + 3;
                }
                // Body tiles are stacked upward from just above the edge piece at the panel's
                // bottom.
                for(int tileY = scrollY - scrollEdge.getHeight();
                        tileY > 0; tileY -= scrollH) {
                    g.setClip(3, tileY - scrollH,
                              scrollImage.getWidth(), scrollH);
                    g.drawImage(scrollImage, 3, tileY - scrollH, 0);
                }
                g.setClip(3, scrollY - scrollEdge.getHeight(),
                          scrollEdge.getWidth(),
                          scrollEdge.getHeight());
                g.drawImage(scrollEdge, 3,
                            scrollY - scrollEdge.getHeight() - 1, 0);
                // Text is drawn only once the panel is fully open, scrolled by scrollLine.
                if(scrollState > 0 && scrollY >= hudHeight - 3) {
                    scrollChars = scrollText.length();
                    drawText(g, scrollText.substring(0, scrollChars),
                             0, 0 - scrollLine,
                             7 * speedNum / speedDen, 5 * speedNum / speedDen,
                             screenWidth - 20 * speedNum / speedDen);
                }
            }
        } catch (Exception err) {
        }
    }
    public void keyPressed(int keyCode) {
        handleKeyPress(keyCode);
    }
    /**
     * Menu handling runs first. While the panel is open, 5 closes it and saves maxArea, and 8 and
     * 2 scroll its lines. The first press after a release restarts after game over. Only the first
     * matching key below sets the action: diagonal keys combine a jump or duck with a direction,
     * and 0 requests a burst.
     */
    public void handleKeyState(long keys) {
        processKeys(keys);
        try {
            if(scrollState > 0) {
                if((keys & KEY_5) > 0 && scrollY > hudHeight - 4) {
                    stopSounds();
                    saveBuffer[0] = (byte)maxArea;
                    gameData.saveData(1, saveBuffer, true);
                    scrollLine = 0;
                    scrollState = 0;
                    scrollChars = 0;
                    spareImageB = null;
                } else if((keys & KEY_8) > 0) {
                    scrollLine++;
                } else if((keys & KEY_2) > 0 && scrollLine > 0) {
                    scrollLine--;
                }
            }
            if(lastKeys == 0) {
                noSaveYet = false;
                if(levelDone) {
                    restartPending = true;
                    levelDone = false;
                }
            }
            lastKeys = keys;
            if((lastKeys & KEY_1) > 0) {
                actionType = UP;
                actionDir = LEFT;
                if(altMode) {
                    pendingAction = STATE_ATTACK;
                }
            } else if((lastKeys & KEY_3) > 0) {
                actionType = UP;
                actionDir = RIGHT;
                if(altMode) {
                    pendingAction = STATE_ATTACK;
                }
            } else if((lastKeys & KEY_7) > 0) {
                actionType = DOWN;
                actionDir = LEFT;
                // Keys 7 and 9 also attack in normal mode, while 1 and 3 attack only in alt mode.
                if(!altMode)
                    pendingAction = STATE_ATTACK;
            } else if((lastKeys & KEY_9) > 0) {
                if(!altMode)
                    pendingAction = STATE_ATTACK;
                actionType = DOWN;
                actionDir = RIGHT;
            } else if((lastKeys & KEY_4) > 0) {
                actionDir = LEFT;
            } else if((lastKeys & KEY_5) > 0) {
                pendingAction = STATE_ATTACK;
                if(altMode) {
                    actionDir = facing == 0 ? LEFT : RIGHT;
                    actionType = UP;
                }
            } else if((lastKeys & KEY_6) > 0) {
                actionDir = RIGHT;
            } else if((lastKeys & KEY_2) > 0) {
                actionType = UP;
            } else if((lastKeys & KEY_8) > 0) {
                actionType = DOWN;
            } else if((lastKeys & KEY_0) > 0) {
                pendingAction = STATE_ATTACK;
                pendingBurst = true;
            }
        } catch (Exception err) {
        }
    }
    /**
     * Clears every action field, so actions last only while a key is held, and resets jumpStarted
     * to allow the next jump.
     */
    public void onKeysReleased(long keys) {
        stopHelpScroll(keys);
        actionType = 0;
        actionDir = 0;
        lastKeys = 0;
        pendingAction = 0;
        jumpStarted = false;
    }
    public int getScore() {
        return score;
    }
    /**
     * Clears the cell in tileMap and applies the item's effect: 33 gives a life every 20th pickup,
     * 34 counts toward the next stage, 35 adds TIMER_WARN to exitTimer, 36 is a warp message, 37
     * heals 40, and 39 moves the respawn point to this cell. Every call schedules a HUD redraw.
     */
    public void tileEvent(int type, int cell) {
        tileMap.setCell(cell % (mapWidth / tileWidth),
                                cell / (mapWidth / tileWidth), 0);
        switch(type) {
            case 33:
                if(++coinTicks % 20 == 0)
                    lives++;
                break;
            case 34:
                pendingKills++;
                score += 10;
                updateDifficulty();
                break;
            case 35:
                score += 10;
                exitTimer += TIMER_WARN;
                break;
            case 36: {
                    int warpIndex;
                    // The search assumes the cell is in warpTable. A warp value above maxArea
                    // opens the panel with text 230 + value and raises maxArea; a repeated value
                    // closes the panel.
                    for(warpIndex = 0; cell != warpTable[warpIndex][1];
                            warpIndex++);
                    if(warpTable[warpIndex][0] > maxArea) {
                        scrollState = maxArea = warpTable[warpIndex][0];
                        scrollText = gameData.textFor(230 + scrollState);
                        scrollChars = 0;
                        playIfEnabled(161);
                    } else {
                        scrollState = 0;
                    }
                    score += 25;
                    scrollLine = 0;
                    break;
                }
            case 37:
                health = Math.min(100, health + 40);
                score += 20;
                break;
            case 38:
                score += 75;
                break;
            case 39:
                score += 25;
                startX = cell % (mapWidth / tileWidth) * tileWidth;
                startY = cell / (mapWidth / tileWidth) * tileHeight;
                break;
            default:
                break;
        }
        // On level 4 every pickup except 35 is also listed, so loadLevelData clears it on reload.
        if(levelNumber == 4 && type != 35) {
            removedMonsters.addElement(new Integer(cell));
        }
        if(canPlayAgain()) {
            playTone(3500, 10);
        }
        // Alt mode starts only on the pickup that crosses TIMER_LIMIT: exitTimer 5 becomes 204,
        // which is above 200, and 5 was below it, so the player switches to the alt sprite and
        // tables with a flash.
        if(type == 35 && exitTimer > TIMER_LIMIT && exitTimer - TIMER_WARN < TIMER_LIMIT && viewWidth == baseViewWidth) {
            removeSprite(spriteLayer, playerSprite);
            playerSprite = null;
            if(useFastPaint) {
                System.gc();
            }
            playerSprite = new FrameSprite(altSpriteImage,
                    altViewWidth,
                    altViewHeight);
            viewHeight = altViewHeight;
            viewWidth = altViewWidth;
            addSprite(spriteLayer, playerSprite);
            playerWidth = attackWidth = viewWidth;
            attackHeight = viewHeight;
            updateDifficulty();
            animIndex = climbAnim;
            frameTable = jumpAnim;
            frameLimits = gravityAnim;
            flashDir = 3;
            playThrottled(165);
        }
        redrawHud();
    }
    /**
     * A new stage needs more than 5 + 5 * stage kills: 6 at stage 0 and 11 at stage 1. At scale 1
     * and stage 0, accel is 4, run 6, jump 8 and damage 10; alt mode uses 4, 7, 12 and 50. altMode
     * is recomputed from exitTimer here.
     */
    public void updateDifficulty() {
        if(pendingKills > 5 + stageNumber * 5) {
            stageNumber++;
            scrollState = 1;
            scrollText = gameData.textFor(300) +
                         stageNumber + gameData.textFor(301);
            if(stageNumber == 3) {
                scrollText = scrollText + " " +
                             gameData.textFor(304);
            }
            pendingKills = 0;
            playIfEnabled(161);
        }
        if(exitTimer > TIMER_LIMIT) {
            maxRunSpeed = 7 * speedNum / speedDen;
            accelStep = 4 * speedNum / speedDen;
            jumpSpeed = 12 * speedNum / speedDen;
            attackDamage = 50;
        } else {
            accelStep = 3 * speedNum / speedDen + 1 +
                        stageNumber / 3;
            maxRunSpeed = 5 * speedNum / speedDen + 1 +
                          stageNumber / 2;
            jumpSpeed = 8 * speedNum / speedDen +
                        stageNumber * 2 / 3;
            attackDamage = 10 + stageNumber * 5;
        }
        altMode = exitTimer > TIMER_LIMIT;
    }
}
