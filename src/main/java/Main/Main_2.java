/*
 * Serves as the MIDlet entry point and a set of static services for the rest of the game:
 * record-store persistence, packed resource access, random numbers, vibration, timestamps and
 * audio. Options, user info and save games go into three separate record stores whose layouts
 * depend on record ids handed out in insertion order. Resources come from one bundled file loaded
 * once into memory; openResource positions a reader and leaves the entry's size in resourceLength,
 * which readResource and the string helpers then use. Audio first tries MMAPI MIDI players and,
 * once a player cannot be created, switches for good to the Nokia Sound object.
 */
package Main;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import unnamed.DataReader;
import unnamed.GameCanvas;
import unnamed.Menu;
import unnamed.PacketWriter;

/**
 * Static state here is shared by every caller, so a change to one option, cache or audio mode
 * affects the whole game.
 */
public class Main_2 extends MIDlet {
    private GameCanvas game;
    public static MIDlet midlet;
    public static Display display;

    /* Game options */
    // 0-Sound
    // 1-Vibration
    // 2-Music
    // 3-Hints
    public static boolean[] optionFlags = { true, true, true, true };
    /**
     * Holds resource ids 258 to 270, thirteen entries with one per level, matching levelIds in
     * length.
     */
    public static final int[] resourceIds = { 258, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 270 };
    // Resource ids of the level files, one per level (TileMap.openStream)
    public static final int[] levelIds = { 289, 290, 291, 292, 293, 294, 295, 296, 297, 298, 299, 300, 301 };
    /**
     * Indexes into optionFlags, used as optionFlags[soundOption] and so on.
     */
    public static byte soundOption = 0;
    public static byte vibrationOption = 1;
    public static byte musicOption = 2;
    public static byte hintsOption = 3;

    private static Random random = new Random();
    private static Hashtable stringCache = new Hashtable();
    /**
     * Stays -1 until saveGame or getSaveSlotCount has opened the save store, then holds the
     * store's remaining byte count.
     */
    public static int freeSpace = -1;
    /**
     * Set as a side effect of openResource, so it must be read before any further openResource
     * call replaces it.
     */
    public static int resourceLength;

    private static boolean resourcesLoaded = false;
    private static byte[] resourceData;
    private static int resourceCount = 0;
    private static Player midiPlayer = null;
    /**
     * Caches sound data for resource ids 280 to 288, indexed by id - 280.
     */
    private static byte[][] soundCache = new byte[9][];
    /**
     * Nothing here sets this back to 0, so once Sound mode starts it lasts for the rest of the
     * run.
     */
    private static int midiFallback = 0; /* 0 = use MIDI, 1 = use sound */
    /**
     * Built during class initialisation, so the first use of Main_2 already loads the resource
     * file to read resource 272.
     */
    public static Sound sound = new Sound(readResource(272), 1);
    private static boolean soundPlaying = false;

    public Main_2() {
        midlet = this;
    }

    public void startApp() throws MIDletStateChangeException {
        game = new GameCanvas(this);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public static void seedRandom(long seed) {
        random.setSeed(seed);
    }

    /**
     * Returns a value from min to min + range - 1; for example min 5 and range 3 gives 5, 6 or 7.
     * Math.abs is needed because % keeps the sign of a negative nextInt. A range of zero or less
     * returns min unchanged.
     */
    public static int randomInt(int min, int range) {
        if (range > 0) {
            return min + Math.abs(random.nextInt() % range);
        }
        return min;
    }

    public static void tick() {
    }

    /**
     * Does nothing while the vibration option is off; otherwise it forwards the duration to the
     * static display.
     */
    public static void vibrate(int duration)
    {
        if (optionFlags[vibrationOption]) {
            display.vibrate(duration);
        }
    }

    /**
     * Each flag is stored as its text "true" or "false", one record per value, and loadOptions
     * compares each record against "true". Errors are swallowed and the store is always closed.
     */
    public static void saveOptions() {
        RecordStore store = null;

        try {
            int i;
            // Deleting first makes the new records take ids from 1 in this order. loadOptions
            // depends on that order: options first, then Menu.consumedHints.
            deleteStore("SHOptions");
            store = RecordStore.openRecordStore("SHOptions", true);
            for (i = 0; i < optionFlags.length; ++i) {
                String optionText = "" + optionFlags[i];

                store.addRecord(optionText.getBytes(), 0, optionText.getBytes().length);
            }
            for (i = 0; i < Menu.consumedHints.length; ++i) {
                String flagText = "" + Menu.consumedHints[i];

                store.addRecord(flagText.getBytes(), 0, flagText.getBytes().length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Records 1 to optionFlags.length hold the options. If the store is missing or a record can't
     * be read, the catch rewrites the store from the current in-memory values, so the defaults
     * become the saved state.
     */
    public static void loadOptions() {
        RecordStore store = null;
        short i;

        try {
            store = RecordStore.openRecordStore("SHOptions", false);
            if (store.getNumRecords() > 0) {
                for (i = 0; i < optionFlags.length; ++i)
                    optionFlags[i] = "true".equals(new String(store.getRecord(i + 1)));

                for (i = 0; i < Menu.consumedHints.length; ++i) {
                    // The Menu.consumedHints entries follow the options records, starting at id optionFlags.length
                    // + 1.
                    Menu.consumedHints[i] = "true".equals(new String(store.getRecord(optionFlags.length + i + 1)));
                }
            }
        } catch (Exception e) {
            saveOptions();
        } finally {
            closeStore(store);
        }
    }

    /**
     * On a fresh store the four records are appended, taking ids 1 to 4; after that they are
     * overwritten in place with setRecord, so the same ids keep the same fields.
     */
    public static void saveUserInfo() {
        RecordStore store = null;
        short i;

        try {
            store = RecordStore.openRecordStore("SHUserInfo", true);
            if (store.getNumRecords() > 0) {
                // Fixed record layout: 1 is Menu.pendingSlot, 2 is Menu.lastMessage, 3 is Menu.lastSlot and 4 is Menu.selectedSlot.
                // loadUserInfo parses records 1, 3 and 4 back as numbers.
                i = 1;
                String record1 = "" + Menu.pendingSlot;

                store.setRecord(i++, record1.getBytes(), 0, record1.getBytes().length);
                String record2 = "" + Menu.lastMessage;

                store.setRecord(i++, record2.getBytes(), 0, record2.getBytes().length);
                String record3 = "" + Menu.lastSlot;

                store.setRecord(i++, record3.getBytes(), 0, record3.getBytes().length);
                String record4 = "" + Menu.selectedSlot;

                store.setRecord(i++, record4.getBytes(), 0, record4.getBytes().length);
            } else {
                String record1 = "" + Menu.pendingSlot;

                store.addRecord(record1.getBytes(), 0, record1.getBytes().length);
                String record2 = "" + Menu.lastMessage;

                store.addRecord(record2.getBytes(), 0, record2.getBytes().length);
                String record3 = "" + Menu.lastSlot;

                store.addRecord(record3.getBytes(), 0, record3.getBytes().length);
                String record4 = "" + Menu.selectedSlot;

                store.addRecord(record4.getBytes(), 0, record4.getBytes().length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Errors such as a missing store are ignored, so saveOptions can call this on first run.
     */
    private static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    /**
     * Reads records 1, 3 and 4 back with parseInt and parseShort. Any failure, such as a missing
     * store or text that won't parse, goes to the catch, which rewrites the store from the current
     * Menu values.
     */
    public static void loadUserInfo() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("SHUserInfo", false);
            if (store.getNumRecords() > 0) {
                Menu.pendingSlot = Integer.parseInt(new String(store.getRecord(1)));
                if (store.getRecord(2) != null) {
                    Menu.lastMessage = new String(store.getRecord(2));
                }
                Menu.lastSlot = Short.parseShort(new String(store.getRecord(3)));
                Menu.selectedSlot = Short.parseShort(new String(store.getRecord(4)));
            }
        } catch (Exception e) {
            saveUserInfo();
        } finally {
            closeStore(store);
        }
    }

    /* Records 1-3 hold the shared game state; slot data starts at record 4 */
    public static void saveGame(int slot, byte[] data) {
        RecordStore store = null;
        ByteArrayOutputStream out;
        PacketWriter os;

        try {
            out = new ByteArrayOutputStream();
            os = new PacketWriter(out);
            os.writeStringArray(Menu.saveNames);
            store = RecordStore.openRecordStore("SHSaveGame", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(out.toByteArray(), 0, out.toByteArray().length);
                store.addRecord(Menu.saveFlags, 0, Menu.saveFlags.length);
                store.addRecord(Menu.saveSlots, 0, Menu.saveSlots.length);
            } else {
                store.setRecord(1, out.toByteArray(), 0, out.toByteArray().length);
                store.setRecord(2, Menu.saveFlags, 0, Menu.saveFlags.length);
                store.setRecord(3, Menu.saveSlots, 0, Menu.saveSlots.length);
            }
            // A slot lives at record slot + 4. With four records, slot 0 overwrites
            // record 4 and slot 1 is appended as record 5. Appending always takes the next id, so
            // new slots have to arrive in order.
            if (store.getNumRecords() <= 3 || (slot + 3) >= store.getNumRecords())
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(slot + 4, data, 0, data.length);

            // Refreshed after the write so freeSpace reflects the data just stored.
            freeSpace = store.getSizeAvailable();
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Loads the shared records into Menu and returns the number of records after the three shared
     * ones, which is the number of stored slots. Any exception, including a missing record 4 when
     * the store holds only the shared records, ends in the return of -1.
     */
    public static int getSaveSlotCount() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("SHSaveGame", true);
            freeSpace = store.getSizeAvailable();
            if (store.getNumRecords() > 0) {
                DataReader is = new DataReader(new ByteArrayInputStream(store.getRecord(4)));

                // Menu.skipFirstSlot is set when record 4, slot 0, still has more than five bytes
                // to read.
                Menu.skipFirstSlot = is.available() > 5;
                is = new DataReader(new ByteArrayInputStream(store.getRecord(1)));
                Menu.saveNames = is.readStringArray();
                Menu.saveFlags = store.getRecord(2);
                Menu.saveSlots = store.getRecord(3);
            }
            return store.getNumRecords() - 3;
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        return -1;
    }

    /**
     * Slot idx is stored at record idx + 4. Null is returned when the store can't be opened, when
     * the count test fails or when the read throws.
     */
    public static byte[] loadSaveData(int idx) {
        RecordStore store = null;
        byte[] buf = null;

        try {
            store = RecordStore.openRecordStore("SHSaveGame", false);
            if (store.getNumRecords() > 1 && (idx + 1) < store.getNumRecords())
                buf = store.getRecord(idx + 4);
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
        return buf;
    }

    /**
     * Removes every slot and the shared records together; a later saveGame starts again from an
     * empty store.
     */
    public static void deleteSaveGame() {
        try {
            RecordStore.deleteRecordStore("SHSaveGame");
        } catch (Exception e) {
        }
    }

    /**
     * Accepts null, which is the case when opening the store failed, and ignores close errors so
     * it can run from finally blocks.
     */
    public static void closeStore(RecordStore store) {
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Pads to two digits: 7 gives "07", while 12 stays "12".
     */
    private static String pad2(int value) {
        return value < 10 ? "0" + value : "" + value;
    }

    public static String currentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        // MONTH is zero-based, hence the + 1. Example output: "07.03 09:05:03".
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        return pad2(day) + "." + pad2(month) + " " + pad2(hour) + ":" + pad2(minute) + ":" + pad2(second);
    }

    /**
     * Takes its length from resourceLength, which openResource has just set for this id. A missing
     * resource, an out-of-range id or a failed read all give null.
     */
    public static byte[] readResource(int id) {
        try {
            DataReader dis = openResource(id);
            if (dis == null) {
                return null;
            }
            byte[] buf = new byte[resourceLength];
            dis.readFully(buf);
            dis.close();
            return buf;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decodes the resource bytes as UTF-8 and caches the result per id in stringCache. If
     * readResource returns null, the String constructor throws and null is returned without
     * caching anything.
     */
    public static String getString(int strId) {
        try {
            String str = (String) stringCache.get(new Integer(strId));
            if (str != null) {
                return str;
            }
            str = new String(readResource(strId), "UTF-8");
            if (str != null) {
                stringCache.put(new Integer(strId), str);
            }
            return str;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Expects a short string count followed, for each string, by a short byte length and that many
     * UTF-8 bytes.
     */
    public static String[] readStringArray(int resId) {
        try {
            DataReader dis = openResource(resId);
            if (dis == null) {
                return null;
            }
            int length = dis.readShort(); // count
            String[] strArr = new String[length];
            for (int i = 0; i < length; ++i) {
                short len = dis.readShort();
                byte[] buf = new byte[len];
                dis.readFully(buf);
                strArr[i] = new String(buf, "UTF-8");
            }
            return strArr;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The file holds an int entry count, an int data length, and then the data, which is kept
     * whole in resourceData. resourcesLoaded is set only after a complete read, so a failed load
     * is tried again on the next openResource.
     */
    private static void loadResourceFile() {
        InputStream is = null;
        try {
            is = "".getClass().getResourceAsStream("/resources.bin");
            if (is == null) {
                return;
            }
            DataReader dis = new DataReader(is);
            resourceCount = dis.readInt();
            resourceData = new byte[dis.readInt()];
            dis.readFully(resourceData);
            resourcesLoaded = true;
        } catch (Exception e) {
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (Exception e) {
            }
        }
    }

    // Offset table of resourceCount ints precedes the packed resource data
    public static DataReader openResource(int id) {
        if (!resourcesLoaded) {
            loadResourceFile();
        }
        DataReader dis = null;
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(resourceData);
            if (is == null) {
                return null;
            }
            dis = new DataReader(is);
            // Ids at or above resourceCount return null before any offset is read.
            if (id >= resourceCount) {
                return null;
            }
            // Each lookup reads two adjacent offsets, so the table holds resourceCount + 1 entries
            // and each offset is counted from the end of the table. For example, with
            // resourceCount 3 and id 1 it reads entries 1 and 2, then skips one more entry plus
            // startOffset to reach the data.
            dis.skip(id * 4);
            int startOffset = dis.readInt();
            resourceLength = dis.readInt() - startOffset;
            dis.skip((resourceCount - id - 1) * 4 + startOffset);
            return dis;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The resource for strId holds a path, which is resolved to text by getString and then passed
     * to Image.createImage. Any failure returns null.
     */
    public static Image loadImage(int strId) {
        try {
            return Image.createImage(getString(strId));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The resource for soundId names a path on the class path, which is opened as a stream for the
     * player. The player is realized before it is returned, and any Throwable gives null.
     */
    private static Player createPlayer(int soundId, String contentType, int loopCount) {
        try {
            Player p = Manager.createPlayer("".getClass().getResourceAsStream(getString(soundId)), contentType);
            p.realize();
            return p;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns at once when no looping player exists and MIDI mode is still active. In Sound mode
     * it clears soundPlaying and stops the shared Sound object.
     */
    public static void stopSound(int soundId) {
        if (midiPlayer == null && midiFallback == 0) {
            return;
        }
        try {
            if (midiFallback == 1) {
                if (soundPlaying) {
                    soundPlaying = false;
                }
                sound.stop();
            } else {
                // stop is called only on a running player, and close always runs so the looping
                // player is released.
                if (midiPlayer.getState() == Player.STARTED)
                    midiPlayer.stop();

                midiPlayer.close();
                // Clearing the field lets playEffect create a fresh player and makes later calls
                // return early.
                midiPlayer = null;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Fills all nine soundCache slots from resources 280 to 288, so playSound need not read them
     * later.
     */
    public static void preloadSounds() {
        for (int i = 0; i < soundCache.length; ++i)
            soundCache[i] = readResource(280 + i);
    }

    /**
     * Skipped while the sound option is off or soundPlaying is set. The id must be 280 to 288 so
     * that id - 280 falls inside soundCache; entries not yet loaded are read on first use.
     */
    public static void playSound(int id, int loopCount) {
        if (!optionFlags[soundOption] || soundPlaying) {
            return;
        }
        // Stops whatever the shared Sound object is playing before it is re-initialised with the
        // new data.
        sound.stop();
        if (soundCache[id - 280] == null)
            soundCache[id - 280] = readResource(id);

        sound.init(soundCache[id - 280], 1);
        sound.play(loopCount);
    }

    /**
     * Plays a short MIDI sound without storing the player. The listener releases the player once
     * it ends or stops.
     */
    public static void playSound(int soundId, final int loopCount, final boolean skipWithMusic) {
        // With skipWithMusic set, this sound is skipped whenever the music option is on.
        if (!optionFlags[soundOption] || (skipWithMusic && optionFlags[musicOption])) {
            return;
        }

        try {
            if (midiFallback == 1) {
                // In Sound mode, MIDI index soundId plays sound id soundId + 9. To stay inside
                // soundCache, soundId must be 271 to 279.
                playSound(soundId + 9, loopCount);
                return;
            }
            Player p = createPlayer(soundId, "audio/midi", loopCount);
            if (p != null || midiFallback != 0) {
                p.addPlayerListener(new PlayerListener() {
                    public void playerUpdate(Player player, String event, Object eventData) {
                        if (event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED
                                || "stoppedAtTime".equals(event)) { // JSR-135 STOPPED_AT_TIME, which MicroEmulator lacks
                            player.deallocate();
                            player.close();
                        }
                    }
                });
                p.setLoopCount(loopCount);
                p.start();
            } else {
                // Switches to Sound mode for good, and the retry then takes the Sound branch
                // above.
                midiFallback = 1;
                playSound(soundId, loopCount, skipWithMusic);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Plays looping music only while the music option is on. The player is kept in midiPlayer so
     * stopSound can end it.
     */
    public static void playEffect(int soundId) {
        try {
            if (!optionFlags[musicOption]) {
                return;
            }
            if (midiFallback == 1) {
                playSound(soundId + 9, -1);
                return;
            }
            // Closes any previous looping player first, so only one music player is held at a
            // time.
            stopSound(0);
            midiPlayer = createPlayer(soundId, "audio/midi", -1);
            if (midiPlayer != null || midiFallback != 0) {
                midiPlayer.prefetch();
                // A loop count of -1 repeats until stopSound is called.
                midiPlayer.setLoopCount(-1);
                midiPlayer.start();
            } else {
                // When no MIDI player can be created, switches to Sound mode and retries, and the
                // retry plays sound id soundId + 9 with a loop count of -1.
                midiFallback = 1;
                playEffect(soundId);
            }
        } catch (Throwable e) {
        }
    }
}
