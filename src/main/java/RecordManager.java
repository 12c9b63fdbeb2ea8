/*
 * Holds the game's shared static data and its persistence: sprite images, localized strings, sound
 * clips played through one shared Player, and two score tables. The score tables are stored with
 * the sound and music flags in record 1 of the named store. Loading runs in stages that advance
 * GameCanvas.loadProgress. loadSoundFiles must run before playSound, loadStrings before getString,
 * and openStore before any score call. Campaign progress is kept apart in the "gamedata" store as
 * one record, written by saveGame and read back by loadGame in the same field order.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class RecordManager
{
    /**
     * Both flags are saved as the first two booleans of the score record, so toggling them takes
     * effect across runs only after saveRecords.
     */
    public static boolean sfxOn = true;
    public static boolean musicOn = true;
    /**
     * The main table is four parallel arrays indexed by rank, each scoreCount long, kept in
     * descending score order by insertScore.
     */
    public static int[] scores;
    public static byte[] scoreStars;
    public static byte[] scoreTypes;
    public static String[] scoreNames;
    /**
     * The extra table is one entry per slot, extraCount long, addressed from outside by a 1-based
     * slot number.
     */
    public static String[] extraNames;
    public static int[] extraScores;
    private static RecordStore store;
    private static byte scoreCount;
    private static byte extraCount;
    private static String storeName;
    /**
     * Created in loadSpritesPart3 with two empty entries; nothing here fills them.
     */
    public static Image[] tileImages;
    public static Image[] images;
    public static Image titleImage;
    public static Image introImage;
    /**
     * Filled from lang.dat; getString adds 128 to its id, so ids start at -128 for the first
     * entry.
     */
    private static String[] strings;
    /**
     * -1 means no clip owns the player, which makes the next playSound build a new player without
     * a priority check.
     */
    public static int currentSound = -1;
    public static Player player;
    public static String[] soundFiles;
    // Two entries per sound; the first one is its playback priority
    public static byte[] soundPriority = { 10, -1, 10, -1, 10, -1, 10, -1, 10, -1, 15, -1, 15, -1, 15, -1, 1, 50, 14, -1, 14, -1, 12, -1, 12, -1, 13, -1, 0, 60, 16, 30 };
    /**
     * Raw bytes of each clip, indexed like soundFiles; sound n takes its priority from
     * soundPriority[2n].
     */
    public static byte[][] soundData;
    /**
     * Scratch buffer shared by formatScores, which empties it both before and after use.
     */
    public static StringBuffer textBuffer = new StringBuffer();

    /**
     * Image loading is split into three calls so progress can be shown between them; this part
     * must run first because it allocates the 13-slot array.
     */
    public static final void loadSpritesPart1() throws IOException {
        RecordManager.images = new Image[13];
        GameCanvas.loadProgress = 30;
        RecordManager.images[0] = Image.createImage("/a1.png");
        GameCanvas.loadProgress = 32;
        RecordManager.images[1] = Image.createImage("/a2.png");
        GameCanvas.loadProgress = 35;
        RecordManager.images[2] = Image.createImage("/a3.png");
        GameCanvas.loadProgress = 38;
        RecordManager.images[3] = Image.createImage("/a4.png");
        GameCanvas.loadProgress = 40;
    }

    public static final void loadSpritesPart2() throws IOException {
        RecordManager.images[4] = Image.createImage("/a5.png");
        GameCanvas.loadProgress = 42;
        RecordManager.images[5] = Image.createImage("/a6.png");
        GameCanvas.loadProgress = 47;
        RecordManager.images[6] = Image.createImage("/a7.png");
        GameCanvas.loadProgress = 50;
        RecordManager.images[7] = Image.createImage("/s1.png");
        GameCanvas.loadProgress = 53;
        RecordManager.images[8] = Image.createImage("/exp.png");
        GameCanvas.loadProgress = 55;
    }

    /**
     * Last stage: fills slots 9 to 12 and allocates tileImages.
     */
    public static final void loadSpritesPart3() throws IOException {
        RecordManager.images[9] = Image.createImage("/b01.png");
        GameCanvas.loadProgress = 59;
        RecordManager.images[10] = Image.createImage("/b02.png");
        GameCanvas.loadProgress = 62;
        RecordManager.images[11] = Image.createImage("/b03.png");
        GameCanvas.loadProgress = 65;
        RecordManager.images[12] = Image.createImage("/ups.png");
        RecordManager.tileImages = new Image[2];
        GameCanvas.loadProgress = 69;
    }

    /**
     * Copies a whole resource into memory in 256-byte chunks while available() reports more data,
     * so playback later needs no file access.
     */
    public static final byte[] loadSoundData(final int index) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The leading slash resolves the name from the root of the application's resources.
        final InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/" + RecordManager.soundFiles[index]);
        byte[] array = new byte[256];
        try {
            while (resourceAsStream.available() > 0) {
                byteArrayOutputStream.write(array, 0, resourceAsStream.read(array));
            }
            array = byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {}
        finally {
            try {
                byteArrayOutputStream.close();
            }
            catch (Exception ex2) {}
            try {
                resourceAsStream.close();
            }
            catch (Exception ex3) {}
        }
        return array;
    }

    /**
     * The array index is the sound id that playSound and soundPriority use; id 15 is the MIDI
     * theme and every other id is an AMR effect.
     */
    public static final void loadSoundFiles() throws Exception {
        (RecordManager.soundFiles = new String[16])[0] = "00_bonus_money.amr";
        RecordManager.soundFiles[1] = "01_bonus_coin.amr";
        RecordManager.soundFiles[2] = "02_bonus_nitro.amr";
        RecordManager.soundFiles[3] = "03_bonus_hiker.amr";
        RecordManager.soundFiles[4] = "05_bonus_drop_hiker.amr";
        RecordManager.soundFiles[5] = "06_car_crash_big.amr";
        RecordManager.soundFiles[6] = "07_car_crash_small.amr";
        RecordManager.soundFiles[7] = "08_car_explode.amr";
        RecordManager.soundFiles[8] = "09_car_skid.amr";
        RecordManager.soundFiles[9] = "10_car_out_of_gas.amr";
        RecordManager.soundFiles[10] = "11_car_use_nitro.amr";
        RecordManager.soundFiles[11] = "12_station_repair.amr";
        RecordManager.soundFiles[12] = "13_station_gas.amr";
        RecordManager.soundFiles[13] = "19_police_start_chase.amr";
        RecordManager.soundFiles[14] = "23_gas_warning.amr";
        RecordManager.soundFiles[15] = "ThemeSound.mid";
        RecordManager.soundData = new byte[16][];
        // All 16 clips are read at load time, so each player is later built from memory.
        for (int i = 0; i < 16; ++i) {
            RecordManager.soundData[i] = loadSoundData(i);
        }
    }

    // Sound 15 is the music theme, all others are effects
    public static final void playSound(final byte sound) {
        // Returns when an effect is asked for with sfxOn false, or the theme with musicOn false.
        // For example, sound 15 with musicOn false makes both clauses true and returns.
        if ((sound == 15 || !RecordManager.sfxOn) && (sound != 15 || !RecordManager.musicOn)) {
            return;
        }
        // If the file name ends in neither "mid" nor "amr", the clip is treated as MIDI.
        int typeIndex = 0;
        try {
            final String[] mimeTypes = { "audio/midi", "audio/amr" };
            // Asking again for the current sound does not rebuild the player; it is only restarted
            // when its state is 300 (prefetched in the MMAPI constants).
            if (sound != RecordManager.currentSound) {
                if (RecordManager.currentSound != -1) {
                    // A lower-priority sound is dropped while the current one is still started
                    // (state 400). For example, the theme has priority soundPriority[30] = 16 and
                    // sound 0 has soundPriority[0] = 10, so sound 0 is ignored while the theme
                    // plays.
                    if (RecordManager.soundPriority[sound << 1] < RecordManager.soundPriority[RecordManager.currentSound << 1] && RecordManager.player.getState() == 400) {
                        return;
                    }
                    // The old player is stopped and its resources are released before a new one is
                    // made, so only one player holds the audio device.
                    RecordManager.player.stop();
                    RecordManager.player.deallocate();
                }
                System.gc();
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(RecordManager.soundData[sound]);
                if (RecordManager.soundFiles[sound].endsWith("mid")) {
                    typeIndex = 0;
                }
                else if (RecordManager.soundFiles[sound].endsWith("amr")) {
                    typeIndex = 1;
                }
                // Cleared before creating the player, so if creation throws, the catch leaves no
                // current sound and a null player.
                RecordManager.currentSound = -1;
                RecordManager.player = null;
                RecordManager.player = Manager.createPlayer(byteArrayInputStream, mimeTypes[typeIndex]);
                RecordManager.player.realize();
                // The theme loops forever (-1); effects play once.
                if (sound == 15) {
                    RecordManager.player.setLoopCount(-1);
                }
                else {
                    RecordManager.player.setLoopCount(1);
                }
                RecordManager.player.prefetch();
                RecordManager.player.start();
            }
            else if (RecordManager.player.getState() == 300) {
                RecordManager.player.start();
            }
            // Recorded only after playback started without an exception.
            RecordManager.currentSound = sound;
        }
        catch (Exception ex) {}
    }

    /**
     * Releases the player's resources but keeps the reference. Resetting currentSound makes the
     * next playSound build a fresh player.
     */
    public static final void stopSound() {
        try {
            if (RecordManager.player != null) {
                RecordManager.player.deallocate();
            }
            RecordManager.currentSound = -1;
        }
        catch (Exception ex) {}
    }

    public static final void loadStrings() throws Exception {
        InputStream inputStream;
        if ((inputStream = new Object().getClass().getResourceAsStream("/lang.dat")) == null) {
            inputStream = new Object().getClass().getResourceAsStream("/lang.dat");
            if (inputStream == null) {
                throw new Exception();
            }
        }
        final DataInputStream dataInputStream;
        // lang.dat holds a big-endian int count followed by that many strings in DataInput.readUTF
        // format.
        final int count = (dataInputStream = new DataInputStream(inputStream)).readInt();
        RecordManager.strings = new String[count];
        for (short i = 0; i < count; ++i) {
            RecordManager.strings[i] = dataInputStream.readUTF();
        }
        dataInputStream.close();
    }

    public static final String getString(final short id) {
        // Example: id -90 reads strings[38], and id 0 reads strings[128].
        return RecordManager.strings[128 + id];
    }

    /**
     * Sizes every table array before loading, so arrays exist with zero scores and null names even
     * if reading the store fails.
     */
    public static final void openStore(final String storeName, final byte scoreSlots, final byte extraSlots) {
        RecordManager.storeName = storeName;
        RecordManager.scoreCount = scoreSlots;
        RecordManager.scores = new int[RecordManager.scoreCount];
        RecordManager.scoreStars = new byte[RecordManager.scoreCount];
        RecordManager.scoreTypes = new byte[RecordManager.scoreCount];
        RecordManager.scoreNames = new String[RecordManager.scoreCount];
        RecordManager.extraCount = extraSlots;
        RecordManager.extraScores = new int[RecordManager.extraCount];
        RecordManager.extraNames = new String[RecordManager.extraCount];
        loadRecords();
    }

    /**
     * The record is laid out as two booleans (sfx, music), then per main slot an int score, a byte
     * type, a byte stars and a UTF name, then per extra slot an int score and a UTF name.
     */
    private static final void loadRecords() {
        try {
            RecordManager.store = RecordStore.openRecordStore(RecordManager.storeName, true);
            // A fresh store holds no records, so a default record is added and becomes record 1.
            if (RecordManager.store.getNumRecords() < RecordManager.scoreCount + RecordManager.extraCount) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeBoolean(RecordManager.sfxOn);
                dataOutputStream.writeBoolean(RecordManager.musicOn);
                for (byte i = 0; i < RecordManager.scoreCount; ++i) {
                    dataOutputStream.writeInt(0);
                    // Default main rows alternate type 0 and 1 by rank, and stars count down from
                    // 10 (rank 0) to 1 (rank 9) for ten slots.
                    dataOutputStream.writeByte(i % 2);
                    dataOutputStream.writeByte(10 - i);
                    dataOutputStream.writeUTF("---");
                }
                for (byte i = 0; i < RecordManager.extraCount; ++i) {
                    dataOutputStream.writeInt(0);
                    dataOutputStream.writeUTF("---");
                }
                final byte[] byteArray = byteArrayOutputStream.toByteArray();
                RecordManager.store.addRecord(byteArray, 0, byteArray.length);
                dataOutputStream.close();
                byteArrayOutputStream.close();
            }
            // Fields are read in exactly the order they were written; any change to the layout
            // must be made here and in saveRecords together.
            final byte[] record = RecordManager.store.getRecord(1);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream;
            RecordManager.sfxOn = (dataInputStream = new DataInputStream(byteArrayInputStream)).readBoolean();
            RecordManager.musicOn = dataInputStream.readBoolean();
            for (byte i = 0; i < RecordManager.scoreCount; ++i) {
                RecordManager.scores[i] = dataInputStream.readInt();
                RecordManager.scoreTypes[i] = dataInputStream.readByte();
                RecordManager.scoreStars[i] = dataInputStream.readByte();
                RecordManager.scoreNames[i] = dataInputStream.readUTF();
            }
            for (byte i = 0; i < RecordManager.extraCount; ++i) {
                RecordManager.extraScores[i] = dataInputStream.readInt();
                RecordManager.extraNames[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
            RecordManager.store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Rewrites record 1 with the layout from loadRecords, and any failure is silently dropped.
     * Every name must be non-null, because writeUTF throws on null and the catch then skips the
     * whole save.
     */
    public static final void saveRecords() {
        try {
            RecordManager.store = RecordStore.openRecordStore(RecordManager.storeName, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(RecordManager.sfxOn);
            dataOutputStream.writeBoolean(RecordManager.musicOn);
            for (byte i = 0; i < RecordManager.scoreCount; ++i) {
                dataOutputStream.writeInt(RecordManager.scores[i]);
                dataOutputStream.writeByte(RecordManager.scoreTypes[i]);
                dataOutputStream.writeByte(RecordManager.scoreStars[i]);
                dataOutputStream.writeUTF(RecordManager.scoreNames[i]);
            }
            for (byte i = 0; i < RecordManager.extraCount; ++i) {
                dataOutputStream.writeInt(RecordManager.extraScores[i]);
                dataOutputStream.writeUTF(RecordManager.extraNames[i]);
            }
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            RecordManager.store.setRecord(1, byteArray, 0, byteArray.length);
            RecordManager.store.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * For the main table, returns the first rank whose stored score is strictly lower, or -1. For
     * example, with scores 500, 300, 100 and a new score of 300, it returns 2. For the extra
     * table, slot is 1-based: it returns slot when the score is at least the stored one, otherwise
     * -1.
     */
    public static final int findSlot(final boolean mainTable, final byte slot, final int score) {
        if (mainTable) {
            for (byte i = 0; i < RecordManager.scoreCount; ++i) {
                if (RecordManager.scores[i] < score) {
                    return i;
                }
            }
        }
        else if (RecordManager.extraScores[slot - 1] <= score) {
            return slot;
        }
        return -1;
    }

    /**
     * Places the score at the first rank where it is at least the stored score, then saves. A
     * score below every entry is neither stored nor saved.
     */
    public static final void insertScore(final boolean mainTable, final int score, final byte type, final byte stars, final String name) {
        if (mainTable) {
            for (int i = 0; i < RecordManager.scoreCount; ++i) {
                if (score >= RecordManager.scores[i]) {
                    // Shifts ranks i to count-2 down by one, from the bottom up so nothing is
                    // overwritten, and discards the last row. For example, with 10 slots and i =
                    // 2, j runs from 9 to 3.
                    for (byte j = (byte)(RecordManager.scoreCount - 1); j > i; RecordManager.scores[j] = RecordManager.scores[j - 1], RecordManager.scoreTypes[j] = RecordManager.scoreTypes[j - 1], RecordManager.scoreStars[j] = RecordManager.scoreStars[j - 1], RecordManager.scoreNames[j] = RecordManager.scoreNames[j - 1], --j) {}
                    RecordManager.scores[i] = score;
                    RecordManager.scoreTypes[i] = type;
                    RecordManager.scoreStars[i] = stars;
                    // Stars of 11 or more are stored as stars - 10; for example, 12 becomes 2.
                    if (stars >= 11) {
                        RecordManager.scoreStars[i] = (byte)(stars - 11 + 1);
                    }
                    RecordManager.scoreNames[i] = name;
                    saveRecords();
                    break;
                }
            }
        }
        else {
            // Here the stars argument is the 1-based extra slot, and the entry is overwritten
            // without comparison; findSlot is the check before this call.
            RecordManager.extraNames[stars - 1] = name;
            RecordManager.extraScores[stars - 1] = score;
            saveRecords();
        }
    }

    /**
     * Builds one text block for the chosen table. Each row starts with the two-character marker
     * \l, then the name ("---" if null), then " \r" and the score, then a newline.
     */
    public static final String formatScores(final boolean mainTable) {
        RecordManager.textBuffer.delete(0, RecordManager.textBuffer.length());
        for (int count = mainTable ? RecordManager.scoreCount : RecordManager.extraCount, i = 0; i < count; ++i) {
            if (mainTable) {
                RecordManager.textBuffer.append("\\l");
                if (RecordManager.scoreNames[i] != null) {
                    RecordManager.textBuffer.append(RecordManager.scoreNames[i]);
                }
                else {
                    RecordManager.textBuffer.append("---");
                }
                RecordManager.textBuffer.append(" \\r");
                RecordManager.textBuffer.append(RecordManager.scores[i]);
                RecordManager.textBuffer.append("\n");
            }
            else {
                RecordManager.textBuffer.append("\\l");
                // Each extra row is preceded by a caption line. Slot i uses id -90 + i, so slot 0
                // reads strings[38] and slot 19 reads strings[57].
                RecordManager.textBuffer.append(getString((short)(byte)(-90 + i)));
                RecordManager.textBuffer.append("\n");
                RecordManager.textBuffer.append("\\l");
                if (RecordManager.extraNames[i] != null) {
                    RecordManager.textBuffer.append(RecordManager.extraNames[i]);
                }
                else {
                    RecordManager.textBuffer.append("---");
                }
                RecordManager.textBuffer.append(" \\r");
                RecordManager.textBuffer.append(RecordManager.extraScores[i]);
                RecordManager.textBuffer.append("\n");
            }
        }
        final String string = RecordManager.textBuffer.toString();
        // The text is copied out before the shared buffer is emptied, so the returned String does
        // not change on later calls.
        RecordManager.textBuffer.delete(0, RecordManager.textBuffer.length());
        return string;
    }

    /**
     * Level 11 and up selects campaign slot 1; lower levels select slot 0. The player's current
     * coins, money, score and three power counts are copied into that slot, and then both slots
     * are written. Coins go out through writeByte, so only their low 8 bits are kept. Exceptions
     * reach the caller.
     */
    public static final void saveGame(final Player2 player2, final byte level) throws Exception {
        final RecordStore recordStore = RecordStore.openRecordStore("gamedata", true);
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        if (level >= 11) {
            Player2.campaignCoins[1] = Player2.coins;
            Player2.campaignMoney[1] = Player2.money;
            Player2.campaignScores[1] = Player2.score;
            player2.campaignUpgrades[3] = player2.powerCounts[0];
            player2.campaignUpgrades[4] = player2.powerCounts[1];
            player2.campaignUpgrades[5] = player2.powerCounts[2];
        }
        else {
            Player2.campaignCoins[0] = Player2.coins;
            Player2.campaignMoney[0] = Player2.money;
            Player2.campaignScores[0] = Player2.score;
            player2.campaignUpgrades[0] = player2.powerCounts[0];
            player2.campaignUpgrades[1] = player2.powerCounts[1];
            player2.campaignUpgrades[2] = player2.powerCounts[2];
        }
        dataOutputStream.writeByte(Player2.campaignCoins[0]);
        dataOutputStream.writeByte(Player2.campaignCoins[1]);
        dataOutputStream.writeInt(Player2.campaignScores[0]);
        dataOutputStream.writeInt(Player2.campaignScores[1]);
        dataOutputStream.writeInt(Player2.campaignMoney[0]);
        dataOutputStream.writeInt(Player2.campaignMoney[1]);
        for (int i = 0; i < player2.campaignUpgrades.length; ++i) {
            dataOutputStream.writeByte(player2.campaignUpgrades[i]);
        }
        // Example: level 12 sets savedLevels[1] = 12, and upgrades 3 to 5 take the power counts.
        if (level <= 10) {
            player2.savedLevels[0] = level;
        }
        else {
            player2.savedLevels[1] = level;
        }
        dataOutputStream.writeByte(player2.savedLevels[0]);
        dataOutputStream.writeByte(player2.savedLevels[1]);
        // The reached level for each campaign only grows: it keeps the highest level ever saved.
        player2.reachedLevels[0] = (byte)Math.max(player2.savedLevels[0], player2.reachedLevels[0]);
        player2.reachedLevels[1] = (byte)Math.max(player2.savedLevels[1], player2.reachedLevels[1]);
        dataOutputStream.writeByte(player2.reachedLevels[0]);
        dataOutputStream.writeByte(player2.reachedLevels[1]);
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        // The first save adds record 1; later saves overwrite it.
        if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(byteArray, 0, byteArray.length);
        }
        else {
            recordStore.setRecord(1, byteArray, 0, byteArray.length);
        }
        dataOutputStream.close();
        byteArrayOutputStream.close();
        recordStore.closeRecordStore();
    }

    /**
     * Reads fields in the same order saveGame writes them. Returns 0 when either campaign is saved
     * past its start (level 1 or 11); otherwise, or when there is no record, it returns -1. For
     * example, saved levels {3, 11} give 0 and {1, 11} give -1.
     */
    public static final byte loadGame(final Player2 player2) throws Exception {
        final RecordStore recordStore = RecordStore.openRecordStore("gamedata", true);
        byte result = -1;
        if (recordStore.getNumRecords() > 0) {
            final byte[] record = recordStore.getRecord(1);
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            Player2.campaignCoins[0] = dataInputStream.readByte();
            Player2.campaignCoins[1] = dataInputStream.readByte();
            Player2.campaignScores[0] = dataInputStream.readInt();
            Player2.campaignScores[1] = dataInputStream.readInt();
            Player2.campaignMoney[0] = dataInputStream.readInt();
            Player2.campaignMoney[1] = dataInputStream.readInt();
            for (int i = 0; i < player2.campaignUpgrades.length; ++i) {
                player2.campaignUpgrades[i] = dataInputStream.readByte();
            }
            player2.savedLevels[0] = dataInputStream.readByte();
            player2.savedLevels[1] = dataInputStream.readByte();
            player2.reachedLevels[0] = dataInputStream.readByte();
            player2.reachedLevels[1] = dataInputStream.readByte();
            if (player2.savedLevels[0] > 1 || player2.savedLevels[1] > 11) {
                result = 0;
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        recordStore.closeRecordStore();
        return result;
    }
}
