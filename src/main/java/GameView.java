import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Shared UI state of the game pages and the SMS shop: text metrics, menu cursors, the popup
 * message, record-store access and the readers and writers that share the readPos cursor.
 */
public abstract class GameView {
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public Graphics g;
    public DirectGraphics gd;
    public static int cjkCharWidth;
    public static short charsPerLine;
    /** Width of the text box in pixels. */
    public static short textWidth;
    /** Left x of the text box. */
    public static byte textLeft;
    public byte cursorRow;
    public byte selectedIndex;
    public byte topRow;
    public int tick;
    public int readPos;
    public byte dialogActive;
    /** Frames the popup message has been open, 0 when there is none. */
    public static int popupTimer;
    public static TextPanel popupPanel;
    public static TextPanel textBox = new TextPanel(0);
    public TextPanel infoPanel = new TextPanel(0);
    private static final Random random = new Random();
    private static RecordStore records;
    /** Record size; an empty record reads as this many bytes with the first two set to -1. */
    private static final int RECORD_SIZE = 576;

    public final void loadFontMetrics() {
        // The width of one wide CJK glyph, used as the unit for laying out text.
        cjkCharWidth = MainCanvas.font.charWidth('\u56fd');
    }

    // ---- navigation and cursors ----

    /**
     * Left/right move selectedIndex over cols, up/down move cursorRow over rows; both wrap. Unless
     * keepRow is 1, a column change puts the row back to 0. topRow follows the cursor so it stays
     * within visibleRows.
     */
    public final void handleNavigation(int cols, int rows, int cursorFrame, int step, int keepRow, int visibleRows) {
        if (cols > 0 && MainCanvas.isHeld(32784)) {
            // Adding cols before the remainder keeps the result non-negative: index 0, step 1,
            // cols 4 gives 3. This holds only while step is at most cols.
            this.selectedIndex = (byte) ((this.selectedIndex - step + cols) % cols);
            if (keepRow != 1) {
                this.cursorRow = this.topRow = 0;
            }
        } else if (cols > 0 && MainCanvas.isHeld(65600)) {
            this.selectedIndex = (byte) ((this.selectedIndex + step) % cols);
            if (keepRow != 1) {
                this.cursorRow = this.topRow = 0;
            }
        } else if (rows > 0 && MainCanvas.isHeld(8196)) {
            // Same wrap as the columns: row 0 moving up with 6 rows lands on row 5.
            this.cursorRow = (byte) ((this.cursorRow - step + rows) % rows);
        } else if (rows > 0 && MainCanvas.isHeld(16640)) {
            this.cursorRow = (byte) ((this.cursorRow + step) % rows);
        }

        // Scrolls just enough to keep the cursor shown: cursorRow 7 with visibleRows 5 sets topRow
        // to 3, showing rows 3 to 7.
        if (this.cursorRow < this.topRow) {
            this.topRow = this.cursorRow;
        } else if (this.cursorRow >= this.topRow + visibleRows) {
            this.topRow = (byte) (this.cursorRow - visibleRows + 1);
        }
    }

    public final void resetMenuState() {
        this.selectedIndex = 0;
        this.cursorRow = 0;
        this.topRow = 0;
    }

    /**
     * Moves current toward target by at most maxStep and never past it: approach(10, 3, 4) gives
     * 6, then 3.
     */
    public final int approach(int current, int target, int maxStep) {
        if (current < target) {
            return Math.min(current + maxStep, target);
        }
        return Math.max(current - maxStep, target);
    }

    // ---- popup message ----

    /** Opens the modal message; style is the text panel's starting colour. */
    public static final void openMessage(String text, int style) {
        // Each call builds a new panel, so a message still open is replaced.
        popupPanel = new TextPanel(style);
        popupPanel.setText(text, textWidth, 3);
        // 1 marks the popup as open; drawPopup counts up from here.
        popupTimer = 1;
    }

    /** Closes the popup once it is read; the frozen "healed" state of the map ends with it. */
    public final void closePopup() {
        if (popupPanel.advance()) {
            this.resetPopup();
            if (MapScene.sceneState == 17) {
                MapScene.sceneState = 0;
            }
        }
    }

    /** Closes the popup and the dialog text box. */
    public final void resetPopup() {
        popupTimer = 0;
        popupPanel = null;
        textBox.resetText();
    }

    /** Draws the open popup; it counts as fully shown once popupTimer passes 5. */
    public final void drawPopup() {
        // resetPopup clears both the timer and the panel; drawing needs both to be set.
        if (popupTimer > 0 && popupPanel != null) {
            ++popupTimer;
            this.drawPanelFrame(textLeft - 6, 70, textWidth + 12, 60);
            popupPanel.drawLines(graphics, textLeft, 78);
        }
    }

    // ---- drawing ----

    public final void clearScreen() {
        this.fillScreen(0);
    }

    public final void fillScreen(int color) {
        graphics.setColor(color);
        // The fill covers a fixed 176x208 screen.
        graphics.fillRect(0, 0, 176, 208);
    }

    public static final void drawOutlinedText(int color, String text, int x, int y, int anchor) {
        TextPanel.currentColorValue = TextPanel.colorPalette[color];
        graphics.setColor(TextPanel.currentColorValue);
        TextPanel.drawOutlinedString(graphics, text, x, y, anchor);
    }

    /** A string in the colour the caller set. */
    public final void drawFontText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    private static final int[] symbolColors = {16777215, 5701474, 16728385, 16773120, 16777215};

    /** A number in one of the digit styles 8 to 12; align 1 ends it at x, 0 starts it there. */
    public final void drawSymbols(String digits, int x, int y, int align, int style) {
        // Styles 8 to 12 map to the five colours; any other style is out of the array's range.
        graphics.setColor(symbolColors[style - 8]);
        graphics.drawString(digits, x, y, (align == 1 ? Graphics.RIGHT : Graphics.LEFT) | Graphics.BOTTOM);
    }

    public final void drawPanelFrame(int x, int y, int w, int h) {
        graphics.setColor(1987164);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(10158077);
        // drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the border inside the
        // filled area.
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public final void drawMessageArea(int x, int y, int w, int h) {
        graphics.setColor(0);
        graphics.fillRect(x, y, w, h);
    }

    public final void drawCenterText(String text) {
        this.drawPanelFrame(8, 88, 160, 32);
        drawOutlinedText(0, text, 88, 97, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawBottomLine(String text) {
        drawOutlinedText(0, text, 88, 190, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /** Scroll bar of a list: the thumb shows where pos sits among count entries. */
    public final void drawBar(int x, int y, int w, int h, int pos, int count) {
        graphics.setColor(10158077);
        graphics.fillRect(x, y, w, h);
        // With count 0 only the track is drawn, which avoids dividing by zero.
        if (count > 0) {
            graphics.setColor(16768512);
            // Thumb top is y + h * pos / count, with a height of at least 2: h 100, count 10, pos
            // 3 gives y + 30 and a height of 10.
            graphics.fillRect(x, y + h * pos / count, w, Math.max(2, h / count));
        }
    }

    // ---- numbers ----

    public static final int percentOf(int value, int percent) {
        // Multiplies before dividing and truncates: percentOf(7, 50) is 3. The product must fit in
        // an int.
        return value * percent / 100;
    }

    /** 0 to n - 1. */
    public static final int random(int n) {
        // Masking clears the sign bit, so the remainder is never negative. n must be above 0, or
        // the division throws.
        return (random.nextInt() & Integer.MAX_VALUE) % n;
    }

    /** lo to hi, both included. */
    public static final int random(int lo, int hi) {
        // hi must not be below lo.
        return lo + random(hi - lo + 1);
    }

    public static final boolean chance(int percent) {
        // 0 is never true and 100 is always true.
        return random(100) < percent;
    }

    public static final int[] copyInts(int[] values) {
        int[] copy = new int[values.length];
        System.arraycopy(values, 0, copy, 0, values.length);
        return copy;
    }

    public static final byte[] shortsToBytes(short[] values) {
        byte[] data = new byte[values.length * 2];
        for (int i = 0; i < values.length; ++i) {
            // Big-endian order: 0x1234 becomes 0x12 then 0x34.
            data[i * 2] = (byte) (values[i] >> 8);
            data[i * 2 + 1] = (byte) values[i];
        }
        return data;
    }

    public static final short[] toShortArray(byte[] data) {
        short[] values = new short[data.length / 2];
        for (int i = 0; i < values.length; ++i) {
            // Masking stops the low byte from sign-extending; an odd trailing byte is dropped.
            values[i] = (short) ((data[i * 2] & 0xFF) << 8 | data[i * 2 + 1] & 0xFF);
        }
        return values;
    }

    // ---- resources ----

    public final byte[] loadFile(String path) {
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // A missing resource, which makes getResourceAsStream return null, or any read error
            // ends in the catch, so the result is null.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** The lines of the UTF-8 text resource /name. */
    public final String[] loadTextLines(String name) {
        // Returns null when the file is missing, because splitStrings fails on null data.
        return this.splitStrings(this.loadFile("/" + name));
    }

    /** Entry index of pack resource /file. */
    public final byte[] loadChunk(String file, int index) {
        return this.readEntry(this.loadFile("/" + file), index);
    }

    /** A pack is a row of entries, each a 2-byte length and that many bytes. */
    public final byte[] readEntry(byte[] pack, int index) {
        int pos = 0;
        for (int i = 0; i < index; ++i) {
            // Skips index entries: with lengths 3 and 5, entry 2 starts at 2 + 3 + 2 + 5 = 12.
            pos += 2 + ((pack[pos] & 0xFF) << 8 | pack[pos + 1] & 0xFF);
        }
        // An index past the last entry reads out of range and throws.
        byte[] entry = new byte[(pack[pos] & 0xFF) << 8 | pack[pos + 1] & 0xFF];
        System.arraycopy(pack, pos + 2, entry, 0, entry.length);
        return entry;
    }

    /** The lines of UTF-8 text. */
    public final String[] splitStrings(byte[] data) {
        try {
            String text = new String(data, "UTF-8");
            java.util.Vector lines = new java.util.Vector();
            int start = 0;
            int end;
            while ((end = text.indexOf('\n', start)) != -1) {
                // trim also removes the carriage return of a CRLF line end.
                lines.addElement(text.substring(start, end).trim());
                start = end + 1;
            }
            // Keeps a last line that has no newline; a trailing newline adds no empty line.
            if (start < text.length()) {
                lines.addElement(text.substring(start).trim());
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // ---- readers and writers on readPos ----

    public final byte readByte(byte[] data) {
        // Every reader and writer moves the shared readPos, so fields must be read in exactly the
        // order they were written, with readPos set to the start first.
        return data[this.readPos++];
    }

    public final short readShort(byte[] data) {
        // Operands are evaluated left to right, so the first byte becomes the high byte.
        return (short) ((data[this.readPos++] & 0xFF) << 8 | data[this.readPos++] & 0xFF);
    }

    public final int readInt(byte[] data) {
        // The high half is read first.
        return (this.readShort(data) & 0xFFFF) << 16 | this.readShort(data) & 0xFFFF;
    }

    public final byte[] readByteArray(byte[] data) {
        // The count is a signed byte, so an array holds at most 127 entries to read back.
        byte[] values = new byte[data[this.readPos++]];
        System.arraycopy(data, this.readPos, values, 0, values.length);
        this.readPos += values.length;
        return values;
    }

    public final byte[][] readByteTable(byte[] data) {
        byte[][] rows = new byte[data[this.readPos++]][];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = this.readByteArray(data);
        }
        return rows;
    }

    public final byte[][][] readByteTables(byte[] data) {
        byte[][][] tables = new byte[data[this.readPos++]][][];
        for (int i = 0; i < tables.length; ++i) {
            tables[i] = this.readByteTable(data);
        }
        return tables;
    }

    public final short[] readShortArray(byte[] data) {
        short[] values = new short[data[this.readPos++]];
        for (int i = 0; i < values.length; ++i) {
            values[i] = this.readShort(data);
        }
        return values;
    }

    public final short[][] readShortTable(byte[] data) {
        short[][] rows = new short[data[this.readPos++]][];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = this.readShortArray(data);
        }
        return rows;
    }

    /** A string is a 2-byte length and that many UTF-8 bytes. */
    public final String readString(byte[] data) {
        int length = this.readShort(data);
        try {
            String text = new String(data, this.readPos, length, "UTF-8");
            this.readPos += length;
            return text;
        } catch (Exception e) {
            // On a decoding failure the bytes are still skipped, which keeps the next fields
            // aligned.
            this.readPos += length;
            return "";
        }
    }

    public final String[] readStringArray(byte[] data) {
        String[] values = new String[data[this.readPos++]];
        for (int i = 0; i < values.length; ++i) {
            values[i] = this.readString(data);
        }
        return values;
    }

    public final String[][] readStringTable(byte[] data) {
        String[][] rows = new String[data[this.readPos++]][];
        for (int i = 0; i < rows.length; ++i) {
            rows[i] = this.readStringArray(data);
        }
        return rows;
    }

    /** chars two-byte characters of script text at offset. */
    public final String readText(byte[] data, int offset, int chars) {
        // Each character is one big-endian UTF-16 code unit, not UTF-8.
        char[] text = new char[chars];
        for (int i = 0; i < chars; ++i) {
            text[i] = (char) ((data[offset + i * 2] & 0xFF) << 8 | data[offset + i * 2 + 1] & 0xFF);
        }
        return new String(text);
    }

    /** The bytes as one big-endian unsigned number. */
    public final long bytesToLong(byte[] data) {
        long value = 0;
        for (int i = 0; i < data.length; ++i) {
            // With more than 8 bytes, the earliest bytes shift out of the long.
            value = value << 8 | data[i] & 0xFF;
        }
        return value;
    }

    public final int[] bytesToInts(byte[] data) {
        // Up to 3 trailing bytes that do not fill an int are ignored.
        int[] values = new int[data.length / 4];
        for (int i = 0; i < values.length; ++i) {
            values[i] = (data[i * 4] & 0xFF) << 24 | (data[i * 4 + 1] & 0xFF) << 16 | (data[i * 4 + 2] & 0xFF) << 8 | data[i * 4 + 3] & 0xFF;
        }
        return values;
    }

    public final byte[] intsToBytes(int[] values) {
        byte[] data = new byte[values.length * 4];
        for (int i = 0; i < values.length; ++i) {
            data[i * 4] = (byte) (values[i] >> 24);
            data[i * 4 + 1] = (byte) (values[i] >> 16);
            data[i * 4 + 2] = (byte) (values[i] >> 8);
            data[i * 4 + 3] = (byte) values[i];
        }
        return data;
    }

    public final void writeByte(byte[] data, int value) {
        // The caller sizes data; writing past its end throws.
        data[this.readPos++] = (byte) value;
    }

    public final void writeShort(byte[] data, int value) {
        data[this.readPos++] = (byte) (value >> 8);
        data[this.readPos++] = (byte) value;
    }

    public final void writeInt(byte[] data, int value) {
        this.writeShort(data, value >> 16);
        this.writeShort(data, value);
    }

    public final void writeString(byte[] data, String text) {
        try {
            // null is written with length 0, so it reads back as "" rather than null.
            byte[] bytes = text == null ? new byte[0] : text.getBytes("UTF-8");
            this.writeShort(data, bytes.length);
            System.arraycopy(bytes, 0, data, this.readPos, bytes.length);
            this.readPos += bytes.length;
        } catch (Exception e) {
            // A string that cannot be encoded is stored as empty.
            this.writeShort(data, 0);
        }
    }

    public final void writeByteMatrix(byte[] data, byte[][] rows) {
        // null is written as 0 rows and reads back as an empty table. Row lengths take one byte,
        // so readByteArray reads back only rows of up to 127 bytes.
        this.writeByte(data, rows == null ? 0 : rows.length);
        for (int i = 0; rows != null && i < rows.length; ++i) {
            this.writeByte(data, rows[i].length);
            System.arraycopy(rows[i], 0, data, this.readPos, rows[i].length);
            this.readPos += rows[i].length;
        }
    }

    // ---- record store ----

    /**
     * Record rec of the save store. Mode 1 reads it (an empty record reads as RECORD_SIZE bytes
     * starting with two -1), 2 writes data, 3 deletes every record, 4 closes the store; mode 0
     * only opens it.
     */
    public final byte[] accessRecords(int rec, byte[] data, int mode) {
        try {
            // The store is closed before it is deleted, because an open store cannot be deleted.
            if (mode == 4 || mode == 3) {
                if (records != null) {
                    records.closeRecordStore();
                    records = null;
                }
                if (mode == 3) {
                    RecordStore.deleteRecordStore("arpg");
                }
                return null;
            }
            if (records == null) {
                records = RecordStore.openRecordStore("arpg", true);
            }
            // Record ids start at 1 while rec starts at 0, so empty records are appended until id
            // rec + 1 exists. This relies on ids being given out 1, 2, 3 in order of addition.
            while (records.getNumRecords() <= rec) {
                records.addRecord(null, 0, 0);
            }
            if (mode == 2) {
                records.setRecord(rec + 1, data, 0, data.length);
            } else if (mode == 1) {
                byte[] record = records.getRecord(rec + 1);
                // getRecord returns null for a record with no data.
                if (record == null || record.length == 0) {
                    record = new byte[RECORD_SIZE];
                    record[0] = record[1] = -1;
                }
                return record;
            }
        } catch (Exception e) {
            // Any failure is printed and the call returns null, as mode 0 also does.
            e.printStackTrace();
        }
        return null;
    }
}
