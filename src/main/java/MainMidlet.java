/*
 * Holds the app-wide static state and services: the MIDlet lifecycle, resource and text loading,
 * record-store saving of score, coins and unlocked level, bitmap-font drawing and wrapping, and a
 * sprite-sheet cache keyed by path and id. startApp builds the canvas and loads progress only on
 * the first call; later calls only set paused. Text comes from a resource split by ';' into
 * numbered sections. The font maps each character byte through glyphIndex to a frame of the font
 * sheet.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainMidlet extends MIDlet {
    public static boolean paused = false;
    // set by fitLine when the line ended at a newline
    public static boolean lineBroken;
    public static GameCanvas screen;
    public static int score = 1;
    public static int coins = 0;
    public static int unlockedLevel = 1;
    public static boolean firstRun = true;
    /**
     * Added between glyphs but not after the last one; -1 pulls glyphs one pixel closer.
     */
    public static int letterSpacing = -1;
    public static int spaceWidth = 6;
    /**
     * Maps a character byte to its font frame; characters not listed keep frame 0.
     */
    public static byte[] glyphIndex = new byte[128];
    public static SpriteSheet defaultFont;
    /**
     * sheetPaths, sheets and sheetIds are parallel arrays of the same length, searched by
     * findSheet and grown by growSheetTables.
     */
    public static String[] sheetPaths = new String[0];
    public static SpriteSheet[] sheets = new SpriteSheet[0];
    public static int[] sheetIds = new int[0];
    public static MIDlet midlet;
    public static Random random = new Random();
    /**
     * 0 means the size has not been read yet.
     */
    public static int cachedWidth = 0;
    public static int cachedHeight = 0;
    public static int baseScale = 1;
    /**
     * When null, readText uses the default text resource.
     */
    public static String textPath = null;

    public MainMidlet() {
        initialize(this);
    }

    /**
     * Runs from the constructor, before startApp, so the font is ready before any text is
     * measured; character i of section 19 gets frame i, and a repeated character keeps its last
     * position.
     */
    public static final void initialize(MIDlet app) {
        midlet = app;
        defaultFont = SpriteSheet.load("/k13.hex");
        String glyphChars = readText(19);
        for (int i = 0; i < glyphChars.length(); ++i) {
            byte c = (byte) glyphChars.charAt(i);
            glyphIndex[c] = (byte) i;
        }
    }

    protected final void destroyApp(boolean unconditional) {
        exit();
    }

    protected final void pauseApp() {
        pause();
    }

    protected final void startApp() {
        startGame();
    }

    public static final int randomInt(int range) {
        // A zero range returns 0 instead of dividing by zero.
        return range == 0 ? 0 : Math.abs(random.nextInt()) % range;
    }

    public static final void exit() {
        if (screen != null)
            screen.stopThread();
        screen = null;
        Display.getDisplay(midlet).setCurrent(screen);
        midlet.notifyDestroyed();
    }

    public static final void startGame() {
        if (firstRun) {
            firstRun = false;
            // The canvas opens on screen 1, and progress is loaded before the thread starts, so
            // the first screen sees the saved values.
            screen = new GameCanvas(1);
            loadProgress();
            screen.startThread();
            Display.getDisplay(midlet).setCurrent(screen);
        } else
            pause();
    }

    public static final InputStream openResource(String path) {
        return midlet.getClass().getResourceAsStream(path);
    }

    /**
     * Palette resources start with an entry count, read as count*3 bytes, where 0 means 768. Other
     * resources start with a little-endian 16-bit length. For example, a first byte of 16 reads 48
     * bytes. Any failure returns null.
     */
    public static final byte[] readResourceBytes(String path, boolean isPalette) {
        try {
            InputStream in = MainMidlet.openResource(path);
            int length;
            if (isPalette) {
                if ((length = in.read() * 3) == 0)
                    length = 768;
            } else {
                length = in.read() & 0xFF;
                length |= in.read() << 8;
            }
            byte[] data = new byte[length];
            SpriteSheet.readFully(in, data);
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static final byte[] readPalette(String path) {
        return MainMidlet.readResourceBytes(path, true);
    }

    /**
     * The length is a single byte, so the blob holds at most 255 bytes.
     */
    public static final byte[] readDataBlob() {
        try {
            InputStream in = MainMidlet.openResource("/k45.hex");
            byte[] data = new byte[in.read()];
            SpriteSheet.readFully(in, data);
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns only the first record found, or an empty array when the store does not exist,
     * because it is opened without create.
     */
    public static final byte[] readRecord(String name) {
        byte[] data = new byte[0];
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                int id = re.nextRecordId();
                data = rs.getRecord(id);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // record not found or not accessible
        }
        return data;
    }

    public static final void writeRecord(String name, byte[] data) {
        try {
            // Opened with create set, so the first save makes the store.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // the saved record is replaced in place: a failed write keeps it
            if (re.hasNextElement())
                rs.setRecord(re.nextRecordId(), data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            // store not accessible
        }
    }

    /**
     * The three ints must be read in the order saveProgress writes them; an empty or short record
     * throws, and all three fall back to their defaults.
     */
    public static final void loadProgress() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(MainMidlet.readRecord("rms_data")));
            score = in.readInt();
            coins = in.readInt();
            unlockedLevel = in.readInt();
        } catch (Exception e) {
            score = 1;
            coins = 0;
            unlockedLevel = 1;
        }
    }

    public static final void saveProgress() {
        // Raises unlockedLevel to score, then caps it at levelCount + 1; for example, unlocked 5,
        // score 8 and levelCount 6 give 7.
        unlockedLevel = Math.max(unlockedLevel, score);
        unlockedLevel = Math.min(unlockedLevel, GameCanvas.levelCount + 1);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(score);
            dos.writeInt(coins);
            dos.writeInt(unlockedLevel);
            MainMidlet.writeRecord("rms_data", baos.toByteArray());
        } catch (Exception e) {
            // serialization failed
        }
    }

    // returns the text between the given number of ';' separators
    public static final String readTextSection(int sectionDepth, String path) {
        // Each ';' lowers sectionDepth and reading stops once it goes below zero, so only
        // characters read while it is exactly 0 are kept, with '\r' dropped; for example, depth 1
        // on "a;b;c" gives "b". Each byte becomes one char with no decoding, and any failure
        // returns null.
        try {
            InputStream in = MainMidlet.openResource(path);
            String result = "";
            int c = in.read();
            while (c >= 0) {
                if (c != ';') {
                    if (sectionDepth == 0) {
                        if (c != '\r')
                            result += (char) c;
                    }
                } else {
                    --sectionDepth;
                    if (sectionDepth < 0)
                        break;
                }
                c = in.read();
            }
            in.close();
            System.gc();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static final String readText(int sectionDepth) {
        return MainMidlet.readTextSection(sectionDepth, textPath == null ? "/k44.hex" : textPath);
    }

    public static final void pause() {
        paused = true;
    }

    public static final int readIntProperty(String key, int fallback) {
        try {
            String value = midlet.getAppProperty(key);
            if (value != null && value.length() > 0)
                return Integer.parseInt(value);
        } catch (Exception e) {
            // property not set or not parseable
        }
        return fallback;
    }

    /**
     * A device property overrides the canvas size. screen must be set, because its width is
     * evaluated as the fallback even when the property exists.
     */
    public static final int getScreenWidth() {
        if (cachedWidth == 0)
            cachedWidth = MainMidlet.readIntProperty("Device-Display-Width", screen.getWidth());
        return cachedWidth;
    }

    public static final int getScreenHeight() {
        if (cachedHeight == 0)
            cachedHeight = MainMidlet.readIntProperty("Device-Display-Height", screen.getHeight());
        return cachedHeight;
    }

    public static final String[] wrapText(String text, int maxWidth) {
        Vector lines = MainMidlet.wrapTextInto(new Vector(), text, maxWidth);
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; ++i)
            result[i] = (String) lines.elementAt(i);
        return result;
    }

    /**
     * Skips leading spaces and takes the prefix fitLine allows, stepping past the newline as well
     * when fitLine stopped at one. Each line is trimmed, and empty text still yields one empty
     * line.
     */
    public static final Vector wrapTextInto(Vector output, String text, int maxWidth) {
        int offset = 0;
        while (true) {
            while (offset < text.length() && text.charAt(offset) == ' ')
                ++offset;
            lineBroken = false;
            String line = MainMidlet.fitLine(text.substring(offset), maxWidth);
            offset += line.length() + (lineBroken ? 1 : 0);
            output.addElement(line.trim());
            if (offset >= text.length())
                break;
        }
        return output;
    }

    /**
     * Cuts at the first newline, then while the line is too wide drops characters until it ends in
     * a space, is one character long, or has no space after its start, so a long word is cut
     * mid-word. Shortening clears lineBroken because the newline is no longer at the end.
     */
    public static final String fitLine(String line, int maxWidth) {
        int newlineIndex = line.indexOf("\n");
        if (newlineIndex >= 0) {
            lineBroken = true;
            line = line.substring(0, newlineIndex);
        }
        while (MainMidlet.drawString(null, line, 0, 0) > maxWidth) {
            do {
                lineBroken = false;
                line = line.substring(0, line.length() - 1);
            } while (!(line.endsWith(" ") || line.length() <= 1 || line.indexOf(" ") <= 0));
        }
        return line;
    }

    // draws with the default font; x == 10000 centres the text; returns the drawn width
    public static final int drawString(Graphics g, String text, int x, int y) {
        // Measures without drawing when g is null. Centring subtracts the text width from the
        // screen width before halving, because - binds before >>; for example, width 176 and text
        // width 40 give x 68.
        byte[] bytes = text.getBytes();
        int startX = x;
        if (x == 10000)
            startX = MainMidlet.getScreenWidth() - MainMidlet.drawString(null, text, 0, 0) >> 1;
        int currentX = startX;
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] != 32) {
                byte glyph = glyphIndex[bytes[i]];
                if (g != null)
                    defaultFont.drawFrame(g, glyph, currentX, y);
                currentX += defaultFont.frameWidths[glyph] + defaultFont.frameSpacing(glyph);
                if (i + 1 < bytes.length)
                    currentX += letterSpacing;
            } else
                currentX += spaceWidth;
        }
        return currentX - startX;
    }

    public static final Image getImage(String path, int palette, int frame) {
        return new SpriteSheet(palette, path).getImage(frame);
    }

    public static final SpriteSheet findSheet(String name, int id) {
        // Matches on both id and path, so one path can be cached under several ids.
        for (int i = 0; i < sheetPaths.length; ++i)
            if (id == sheetIds[i] && 0 == name.compareTo(sheetPaths[i]))
                return sheets[i];
        return null;
    }

    public static final void growSheetTables(int count) {
        // Copies the first count entries into arrays one slot longer, leaving slot count for the
        // caller to fill.
        SpriteSheet[] newSheets = new SpriteSheet[count + 1];
        String[] newPaths = new String[count + 1];
        System.arraycopy(sheetPaths, 0, newPaths, 0, count);
        System.arraycopy(sheets, 0, newSheets, 0, count);
        int[] newIds = new int[count + 1];
        System.arraycopy(sheetIds, 0, newIds, 0, count);
        sheetPaths = newPaths;
        sheets = newSheets;
        sheetIds = newIds;
    }

    /**
     * Called on every screen switch, so sheets are reloaded for each new screen.
     */
    public static final void clearSheets() {
        sheetPaths = new String[0];
        sheets = new SpriteSheet[0];
        sheetIds = new int[0];
        System.gc();
    }
}
