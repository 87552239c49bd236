/*
 * Tests the start and the menu by running the MIDlet through the phone helper. launch and start
 * bring the game up, choose fires a command by its priority constant, and key presses a phone key.
 * Two tests clear the home directory and use a file-based record store, so what one start saves,
 * the next start reads back.
 */
import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start and each menu command, played with the phone's keys. */
public class MenuTest {
    @Test
    public void startShowsTheSplashThenTheMenu() {
        Phone phone = Phone.launch();
        assertEquals(0, phone.game.state);
        Phone.waitFor(() -> phone.screen.frameImage != null);
        // The splash gives way to the menu state without a key.
        Phone.waitFor(() -> phone.game.state == 1);
        assertNotNull(phone.screen.menuThread);
        // The first key only turns the menu on.
        phone.key(Phone.FIRE);
        assertTrue(phone.screen.started);
        assertEquals(1, phone.game.state);
    }

    @Test
    public void confirmOpensScoresHelpAndAGameAndEachGoesBack() {
        Phone phone = Phone.start();
        phone.choose(GameData.SCORES);
        assertEquals(3, phone.game.state);
        assertNotNull(phone.screen.scoreThread);
        phone.key(Phone.FIRE);
        assertEquals(1, phone.game.state);

        phone.choose(GameData.HELP);
        assertEquals(4, phone.game.state);
        assertEquals("Version 1.0", phone.screen.helpLines.lastElement());
        phone.key(Phone.FIRE);
        assertEquals(1, phone.game.state);

        phone.choose(GameData.NEW_GAME);
        Phone.waitFor(() -> phone.game.state == 2);
        assertEquals(1, phone.screen.levelNumber);
        // The left soft key leaves the game for the menu, and the game thread is gone.
        phone.key(Phone.LEFT_SOFT);
        assertEquals(1, phone.game.state);
        assertNull(phone.screen.gameThread);
    }

    @Test
    public void soundSettingIsKeptForTheNextStart() {
        // Deleting the whole home directory gives the file record store a clean start.
        deleteTree(new File(System.getProperty("user.home")));
        Phone phone = Phone.start("--rms", "file");
        boolean before = phone.game.soundOn;
        phone.choose(GameData.SOUND);
        assertEquals(!before, phone.game.soundOn);
        // Exits between starts; the second start reads the toggled value back from the preferences
        // record.
        phone.choose(GameData.EXIT);

        Phone again = Phone.start("--rms", "file");
        assertEquals(!before, again.game.soundOn);
    }

    @Test
    public void theScoreTableKeepsTheBestEightBestFirstAcrossStarts() {
        deleteTree(new File(System.getProperty("user.home")));
        Phone phone = Phone.start("--rms", "file");
        // Nine scores for an eight-row table, so 100 drops out. Levels cycle 1, 2, 3, giving 900
        // (i = 2) level 3 and 200 (i = 4) level 2.
        int[] scores = {300, 100, 900, 500, 200, 800, 400, 700, 600};
        for(int i = 0; i < scores.length; i++) {
            phone.screen.score = scores[i];
            phone.screen.levelNumber = 1 + i % 3;
            phone.game.returnToMenu();
        }
        phone.choose(GameData.EXIT);

        GameData game = Phone.start("--rms", "file").game;
        assertEquals(8, game.areaCount);
        for(int i = 0; i < 8; i++) {
            assertEquals(900 - 100 * i, game.areaScores[i]);
        }
        assertEquals("Level 3", game.areaNames[0]);
        assertEquals("Level 2", game.areaNames[7]);
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone phone = Phone.start();
        phone.choose(GameData.EXIT);
        // Waits until the current MIDlet is no longer this game.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.game);
        assertNotSame(phone.game, (MIDlet)MIDletBridge.getCurrentMIDlet());
        assertNull(phone.screen.menuThread);
    }

    static void deleteTree(File file) {
        // Children are deleted first, since a directory must be empty to delete; listFiles gives
        // null for a plain file.
        File[] children = file.listFiles();
        for(int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }
}
