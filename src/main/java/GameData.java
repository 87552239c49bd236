/*
 * Starts the game as a MIDlet. startApp reads the settings and text tables from resources and
 * loads every record of the "game" record store into the in-memory records table. It then decodes
 * the preferences and the score table from those records, builds the screen and its six commands,
 * and enters the intro state. commandAction either toggles a preference or calls setState, which
 * always stops the screen's threads before starting the one for the new state. Every save goes
 * through saveData, which updates the records table and, when flushed, rewrites all kept records
 * at once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: holds the settings, texts and resources, runs the menu's commands, switches the
 * screen between its states and keeps the preferences, saves and score table in RMS.
 */
public class GameData extends MIDlet implements CommandListener {
    // Menu commands by priority; priority p shows icon image 6 + p and label text 10 + p.
    static final int NEW_GAME = 0, SCORES = 1, HELP = 2, SOUND = 3, VIBRATION = 4, EXIT = 5;
    /**
     * MAX_SCORES sizes both score arrays. LAST_LEVEL caps the level shown in a score's name, so a
     * game that ends with levelNumber 11 is still named after level 10.
     */
    static final int MAX_SCORES = 8, LAST_LEVEL = 10;
    // Record 1 is the screen's save; the preferences and the score table follow it.
    static final int PREFS_RECORD = 2, SCORES_RECORD = 3;
    /**
     * Resource id read through readByte, as /4.bin.
     */
    static final int MONSTER_TABLE = 4;
    /**
     * Static, so it outlives any one GameData and is emptied only by resetCaches.
     */
    static Hashtable cache = new Hashtable();
    static Random generator = new Random();
    /**
     * Stays -1 until startApp calls setState(0).
     */
    public int state = -1;
    public boolean soundOn, vibrateOn;
    /**
     * Number of filled rows at the front of areaNames and areaScores. The two arrays are kept in
     * step, best score first.
     */
    public int areaCount = 0;
    public String[] areaNames = new String[MAX_SCORES];
    public int[] areaScores = new int[MAX_SCORES];
    /**
     * Row of the score last put in the table by returnToMenu, or -1 before any.
     */
    public int currentArea = -1;
    public String titleSuffix;
    /**
     * settings and texts map Integer keys to Strings and are set in startApp. records maps an
     * Integer record id to that record's bytes and mirrors the record store.
     */
    Hashtable settings, texts, prefs = new Hashtable(), records = new Hashtable();
    GameScreen screen;

    public void startApp() {
        // Coming back from pauseApp keeps the running screen.
        if(screen != null) {
            return;
        }
        // A missing resource yields an empty table, so getInt then gives 0 and textFor an empty
        // string.
        settings = readTable("/settings.txt");
        texts = readTable("/texts.txt");
        // Must come before recordInput, which reads only from the records table, never from the
        // store itself.
        readRecords();
        // A record that was never saved leaves its table empty.
        try {
            DataInputStream in = recordInput(PREFS_RECORD);
            // Count-prefixed key and value pairs, the layout setPref writes; pairs read before a
            // failure stay in prefs.
            for(int n = in.readInt(); n > 0; n--) {
                prefs.put(in.readUTF(), in.readUTF());
            }
        } catch (Exception err) {
        }
        try {
            DataInputStream in = recordInput(SCORES_RECORD);
            // Same layout as returnToMenu writes: the row count, then a name and a score per row.
            areaCount = in.readInt();
            for(int i = 0; i < areaCount; i++) {
                areaNames[i] = in.readUTF();
                areaScores[i] = in.readInt();
            }
        } catch (Exception err) {
        }
        // An unset preference is null, which is not "0", so sound and vibration start on until
        // first switched off.
        soundOn = !"0".equals(getPref("sound"));
        vibrateOn = !"0".equals(getPref("vibrate"));
        titleSuffix = textFor(3);
        screen = new GameScreen(this);
        Command[] commands = new Command[EXIT + 1];
        for(int p = 0; p < commands.length; p++) {
            // The priority doubles as the value commandAction switches on, so the loop index fixes
            // each command's job.
            commands[p] = new Command(textFor(10 + p), Command.SCREEN, p);
        }
        screen.setCommands(commands);
        screen.setCommandFrame(SOUND, soundOn);
        screen.setCommandFrame(VIBRATION, vibrateOn);
        // The screen is shown before setState(0) starts the intro on it.
        Display.getDisplay(this).setCurrent(screen);
        setState(0);
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
        // Null when startApp never ran, so there are no threads to stop.
        if(screen != null) {
            screen.stopThreads();
        }
    }
    public void commandAction(Command c, Displayable d) {
        // Dispatches on the priority alone, not on which Command object fired.
        switch(c.getPriority()) {
            case NEW_GAME:
                // Assets are loaded and the game reset before state 2 starts the game on them.
                screen.loadAssets();
                screen.resetGame();
                setState(2);
                break;
            case SCORES:
                setState(3);
                break;
            case HELP:
                setState(4);
                break;
            case SOUND:
                soundOn = !soundOn;
                // Flushed at once, so the choice survives an exit that never saves again.
                setPref("sound", soundOn ? "1" : "0", true);
                screen.setCommandFrame(SOUND, soundOn);
                break;
            case VIBRATION:
                vibrateOn = !vibrateOn;
                setPref("vibrate", vibrateOn ? "1" : "0", true);
                screen.setCommandFrame(VIBRATION, vibrateOn);
                break;
            case EXIT:
                // MIDP's notifyDestroyed does not call destroyApp itself, so the threads are
                // stopped here first.
                destroyApp(true);
                notifyDestroyed();
                break;
        }
    }
    /**
     * Runs state s on a thread of the screen: 0 intro, 1 menu, 2 game, 3 scores, 4 help.
     */
    public void setState(int s) {
        // Stopping first keeps just one state's thread running; a value outside 0 to 4 only stops
        // threads.
        screen.stopThreads();
        // Set before the new thread starts, so that thread already sees its own state.
        state = s;
        if(s == 0) {
            screen.startIntroThread();
        } else if(s == 1) {
            screen.startMenuThread();
        } else if(s == 2) {
            screen.startGame();
        } else if(s == 3) {
            screen.startScoreThread();
        } else if(s == 4) {
            screen.prepareHelp();
        }
    }
    /**
     * Puts the finished game's score in the table, best first, and goes back to the menu.
     */
    public void returnToMenu() {
        int score = screen.getScore();
        // Walks up from the end past every lower score, and ties stay above the new one. With
        // scores 900, 500, 300 and a new 400, row goes from 3 to 2 and stops under 500.
        int row = areaCount;
        while(row > 0 && areaScores[row - 1] < score) {
            row--;
        }
        // Row equals MAX_SCORES only when the table is full and no stored score is lower. The
        // score is then dropped and currentArea keeps its old value.
        if(row < MAX_SCORES) {
            // With a full table the count stays at 8, and the shift below overwrites the last row,
            // dropping the lowest score.
            areaCount = Math.min(areaCount + 1, MAX_SCORES);
            for(int i = areaCount - 1; i > row; i--) {
                areaNames[i] = areaNames[i - 1];
                areaScores[i] = areaScores[i - 1];
            }
            areaNames[row] = textFor(4) + Math.min(screen.levelNumber, LAST_LEVEL);
            areaScores[row] = score;
            currentArea = row;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(areaCount);
                for(int i = 0; i < areaCount; i++) {
                    out.writeUTF(areaNames[i]);
                    out.writeInt(areaScores[i]);
                }
                // Rewrites the whole table and flushes every kept record.
                saveData(SCORES_RECORD, bytes.toByteArray(), true);
            } catch (Exception err) {
            }
        }
        // Taken whether or not the score made the table.
        setState(1);
    }
    public int getInt(int key) {
        String value = (String)settings.get(new Integer(key));
        // A missing key gives 0; a value that is not an integer makes parseInt throw
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value);
    }
    public String textFor(int id) {
        String text = (String)texts.get(new Integer(id));
        return text == null ? "" : text;
    }
    public Image loadImage(int id) {
        try {
            // Images are named by number, as /12.png for id 12; a missing one prints a line and
            // returns null.
            return Image.createImage("/" + id + ".png");
        } catch (Exception err) {
            System.out.println("no image " + id);
            return null;
        }
    }
    /**
     * Bytes of resource /id.bin (5 the sine table, 161-167 the sounds), kept until resetCaches.
     */
    public static byte[] readBytes(int id) {
        byte[] data = (byte[])cache.get(new Integer(id));
        if(data == null) {
            data = readResource("/" + id + ".bin");
            cache.put(new Integer(id), data);
        }
        return data;
    }
    public int readByte(int offset) {
        // The byte is sign-extended, so entries range from -128 to 127 and a stored 0xFF reads as
        // -1.
        return readBytes(MONSTER_TABLE)[offset];
    }
    public int soundKind() {
        // The sound data are Nokia ringing tones, played as Sound type 1.
        return 2;
    }
    public static int random(int n) {
        // Returns 0 to n - 1; n must be positive or nextInt throws IllegalArgumentException.
        return generator.nextInt(n);
    }
    public static void resetCaches() {
        cache.clear();
    }
    public String getPref(String key) {
        return (String)prefs.get(key);
    }
    public void setPref(String key, String value, boolean flush) {
        // The in-memory table is updated first, then written whole as a count followed by pairs in
        // hash order, which the reader in startApp does not depend on.
        prefs.put(key, value);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(prefs.size());
            for(Enumeration e = prefs.keys(); e.hasMoreElements(); ) {
                String k = (String)e.nextElement();
                out.writeUTF(k);
                out.writeUTF((String)prefs.get(k));
            }
            // Without flush the bytes wait in records until a later flushed save writes them.
            saveData(PREFS_RECORD, bytes.toByteArray(), flush);
        } catch (Exception err) {
        }
    }
    public byte[] loadSaveData(int record) {
        // Null for a record neither read at start nor saved since.
        return (byte[])records.get(new Integer(record));
    }
    /**
     * Keeps the record in memory; with flush every kept record is written to the record store.
     */
    public void saveData(int record, byte[] data, boolean flush) {
        records.put(new Integer(record), data);
        if(!flush) {
            return;
        }
        try {
            // Creates the store on first use.
            RecordStore store = RecordStore.openRecordStore("game", true);
            for(Enumeration e = records.keys(); e.hasMoreElements(); ) {
                Integer id = (Integer)e.nextElement();
                // Record ids are handed out in sequence from 1, so empty placeholders are added
                // until the id exists. Saving record 3 into an empty store adds records 1, 2 and 3
                // before filling 3.
                while(store.getNextRecordID() <= id.intValue()) {
                    store.addRecord(null, 0, 0);
                }
                byte[] bytes = (byte[])records.get(id);
                store.setRecord(id.intValue(), bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        } catch (Exception err) {
            // A failed write is only printed; the records table still holds the new bytes.
            System.out.println("save failed: " + err);
        }
    }
    void readRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("game", true);
            // Ids run from 1 to one below getNextRecordID.
            for(int id = 1; id < store.getNextRecordID(); id++) {
                byte[] bytes = store.getRecord(id);
                // getRecord returns null for a record with no data, such as the placeholders
                // saveData adds, so those stay out of the table.
                if(bytes != null) {
                    records.put(new Integer(id), bytes);
                }
            }
            store.closeRecordStore();
        } catch (Exception err) {
        }
    }
    DataInputStream recordInput(int record) {
        // For a record not in the table the stream is built on null and throws, which each caller
        // here catches.
        return new DataInputStream(new ByteArrayInputStream(loadSaveData(record)));
    }
    static byte[] readResource(String name) {
        try {
            // A missing resource gives a null stream whose read throws, so the method prints and
            // returns null.
            InputStream in = GameData.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            // read returns -1 at the end of the stream, which ends the loop.
            for(int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } catch (Exception err) {
            System.out.println("no resource " + name);
            return null;
        }
    }
    /**
     * Reads a text resource of lines "key value" into a table from Integer key to String value;
     * lines that do not start with a number are comments.
     */
    static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        String text;
        try {
            text = new String(readResource(name), "UTF-8");
        } catch (Exception err) {
            return table;
        }
        for(int start = 0, end; start < text.length(); start = end + 1) {
            // Lines are split on '\n' only; the last line may lack one.
            end = text.indexOf('\n', start);
            if(end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Splits at the first space only, so "12 Hello world" maps 12 to "Hello world".
            int space = line.indexOf(' ');
            try {
                // A line with no space gives substring(0, -1), and a non-numeric key fails
                // valueOf. Both throw, and the line is skipped.
                table.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
            } catch (Exception err) {
            }
        }
        return table;
    }
}
