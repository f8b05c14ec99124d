/*
 * Draws text with a bitmap font whose glyphs sit in a grid inside one image, clipping the image to
 * one glyph cell at a time. load parses a header of UTF strings into the glyph charset, cell size
 * and per-glyph widths, and every later call depends on those fields. Text can be drawn directly
 * as a String, or first wrapped to a width and encoded into byte arrays of glyph indexes that
 * carry their total width in a trailing byte. All drawing goes through the static graphics field,
 * and the caller's clip is saved on entry and restored on exit. Static helpers read strings and
 * text blocks from a DataInputStream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * A character's position in this string is its glyph index, which selects both its grid cell
     * in fontImage and its entry in charWidths.
     */
    public String charset;
    public Image fontImage;

    public int cellWidth;
    public int charHeight;
    public int charsPerRow;

    /**
     * Advance width of each glyph, indexed like charset; this can be smaller than cellWidth, so
     * glyphs are packed tighter than the grid.
     */
    public int[] charWidths;
    public int letterSpacing;
    public int lineSpacing;

    /**
     * Each draw method overwrites these with the current Graphics clip and restores that clip
     * afterwards.
     */
    public int savedClipX = 0;
    public int savedClipY = 0;
    public int savedClipWidth = 200000;
    public int savedClipHeight = 200000;
    // index value marking a character that is not drawn
    public int terminator;

    public int charCount;
    /**
     * When true, setClip intersects each glyph rectangle with the saved clip instead of replacing
     * it.
     */
    public boolean clipEnabled = false;
    /**
     * Shared by every instance; setGraphics must be called before any draw method.
     */
    public static Graphics graphics;

    public final void load(byte[] data, Image image) {
        fontImage = image;
        DataInputStream input = wrapStream(new ByteArrayInputStream(data));
        readHeader(input);
        closeStream(input);
    }

    public final int getLineHeight() {
        return charHeight + lineSpacing;
    }
    
    public static final void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Expects five UTF strings in order: charset, cellWidth, charHeight, charsPerRow and the width
     * list; any exception stops parsing silently and leaves the later fields at their defaults.
     */
    public final void readHeader(DataInputStream input) {
        try {
            charset = input.readUTF();
            charCount = charset.length();
            charWidths = new int[charCount];
            String numberString = input.readUTF();
            cellWidth = 0;

            for (int i = 0; i < numberString.length(); i++) {
                // Unsigned decimal parse, one digit at a time: "12" gives 0*10+1 = 1, then 1*10+2
                // = 12.
                cellWidth = (cellWidth * 10) + numberString.charAt(i) - '0';
            }

            numberString = input.readUTF();
            charHeight = 0;

            for (int i = 0; i < numberString.length(); i++) {
                charHeight = (charHeight * 10) + numberString.charAt(i) - '0';
            }

            numberString = input.readUTF();
            charsPerRow = 0;

            for (int i = 0; i < numberString.length(); i++) {
                charsPerRow = (charsPerRow * 10) + numberString.charAt(i) - '0';
            }

            // space-separated list of decimal widths, one per character
            String widthsString = input.readUTF();
            // pos carries on across characters, so "5 3 7" gives widths 5, 3 and 7; doubled spaces
            // yield a zero width, and missing entries stay 0.
            int pos = 0;
            for (int i = 0; i < charCount; i++) {
                charWidths[i] = 0;
                while (pos < widthsString.length()) {
                    char c = widthsString.charAt(pos++);
                    if (c == ' ') {
                        break;
                    }
                    charWidths[i] = (charWidths[i] * 10) + (c - '0');
                }
            }
        } catch (Exception e) {
        }
        // This is one past the last valid glyph index.
        terminator = charset.length();
    }

    // When enabled, intersects the requested clip with the saved clip
    public final void setClip(int x, int y, int width, int height) {
        int clippedX, clippedY, requestedWidth, requestedHeight;
        if (!clipEnabled) {
            graphics.setClip(x, y, width, height);
        } else {
            // Example: saved clip x 10, width 100 and a request of x 5, width 20 give clippedX 10,
            // requestedWidth 15 and available 100, so the clip is x 10, width 15; no overlap
            // clamps the width to 0.
            clippedX = x > savedClipX ? x : savedClipX;
            requestedWidth = x + width - clippedX;
            width = savedClipX + savedClipWidth - clippedX;
            if (width > requestedWidth) {
                width = requestedWidth;
            }
            if (width < 0) {
                width = 0;
            }
            clippedY = y > savedClipY ? y : savedClipY;
            requestedHeight = y + height - clippedY;
            height = savedClipY + savedClipHeight - clippedY;
            if (height > requestedHeight) {
                height = requestedHeight;
            }
            if (height < 0) {
                height = 0;
            }
            graphics.setClip(clippedX, clippedY, width, height);
        }
    }

    public final int getCharWidth(char c) {
        return charWidths[indexOfChar(c)];
    }

    /**
     * letterSpacing is added after every character, including the last, so "ab" with widths 4 and
     * 5 and spacing 1 measures 11.
     */
    public final int getStringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            w += getCharWidth(c);
            w += letterSpacing;
        }
        return w;
    }

    // the last byte of an encoded string holds its width minus 127
    public static final int getEncodedWidth(byte[] s) {
        // encode stores totalWidth - 127 as a signed byte, so widths from 0 to 254 round-trip
        // through this sum.
        return 127 + s[s.length - 1];
    }

    /**
     * Characters missing from charset fall back to glyph 0 and are drawn and measured as that
     * glyph.
     */
    public final int indexOfChar(int c) {
        int index = charset.indexOf(c);
        if (index < 0) {
            index = 0;
        }
        return index;
    }

    public final void drawString(String s, int x, int y, int anchor) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        // Bit 1 is Graphics.HCENTER and bit 8 is Graphics.RIGHT; with neither bit set, x is the
        // left edge.
        if ((anchor & 1) != 0) {
            x -= getStringWidth(s) / 2;
        } else if ((anchor & 8) != 0) {
            x -= getStringWidth(s);
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int index = indexOfChar(c);
            if (index != charset.length()) {
                int drawCol, drawRow;
                // Example: index 13 with 10 glyphs per row is column 3, row 1.
                drawCol = index % charsPerRow;
                drawRow = index / charsPerRow;
                setClip(x, y, charWidths[index], charHeight);
                // The whole image is shifted so that the chosen cell's top-left corner lands on
                // (x, y), and the clip set just before shows only that glyph.
                graphics.drawImage(fontImage, x - cellWidth * drawCol, y - charHeight * drawRow, Graphics.LEFT | Graphics.TOP);
            }
            x += charWidths[index];
            x += letterSpacing;
        }
        // Restores the caller's clip, which the per-glyph setClip calls replaced.
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    public final void drawEncoded(byte[] s, int x, int y, int anchor) {
        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();
        if ((anchor & 1) != 0) {
            x -= getEncodedWidth(s) / 2;
        } else if ((anchor & 8) != 0) {
            x -= getEncodedWidth(s);
        }
        // The last byte holds the width, not a glyph, so the loop stops before it.
        for (int i = 0, length = s.length - 1; i < length; i++) {
            byte index = s[i];
            if (index != terminator) {
                int drawCol, drawRow;
                drawCol = index % charsPerRow;
                drawRow = index / charsPerRow;
                setClip(x, y, charWidths[index], charHeight);
                graphics.drawImage(fontImage, x - cellWidth * drawCol, y - charHeight * drawRow, Graphics.LEFT | Graphics.TOP);
            }
            x += charWidths[index];
            x += letterSpacing;
        }
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Produces one glyph-index byte per character plus a trailing width byte, the form drawEncoded
     * and getEncodedWidth read.
     */
    public final byte[] encode(String s) {
        byte[] encoded = new byte[s.length() + 1];
        int totalWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            encoded[i] = (byte) indexOfChar(c);
            totalWidth += charWidths[encoded[i]];
            totalWidth += letterSpacing;
        }
        // Width is measured the same way as getStringWidth, including the trailing letterSpacing.
        encoded[encoded.length - 1] = (byte) (totalWidth - 127);
        return encoded;
    }

    // Moves the first line fitting maxWidth from strings[1] into strings[0]
    public final void splitLine(String[] strings, int maxWidth) {
        int i, width;

        width = 0;
        // strings[1] is the remaining text and strings[0] receives the next line; leading spaces
        // are dropped first, so a line never starts with them.
        for (i = 0; i < strings[1].length(); i++) {
            if (strings[1].charAt(i) != ' ') {
                break;
            }
        }
        strings[1] = strings[1].substring(i);
        int lastBreak = 0;
        boolean forceBreak = false;
        // The scan stops at a newline or at the first character that pushes the width past
        // maxWidth, keeping the position of the last space seen before that point.
        for (i = 0; i < strings[1].length(); i++) {
            char c = strings[1].charAt(i);
            if (c == ' ') {
                lastBreak = i;
            }
            if (c == '\n') {
                forceBreak = true;
                lastBreak = i;
                break;
            }
            int offset = indexOfChar(strings[1].charAt(i));
            width += charWidths[offset];
            width += letterSpacing;
            if (width > maxWidth) {
                break;
            }
        }
        // The loop ran to the end without breaking, so the whole remainder fits and becomes the
        // last line.
        if (i >= strings[1].length()) {
            strings[0] = strings[1];
            strings[1] = "";
            return;
        }
        // With no space to break at, the word is cut and a hyphen added; this needs '-' in
        // charset. Example: glyphs 4 wide, spacing 1 and maxWidth 20 leave room of 15 for the
        // text; the scan breaks at i 4 with width 25 and backs off to i 2, giving 3 characters
        // plus '-'.
        if ((lastBreak == 0) && (!forceBreak)) {
            int maxStringWidth = maxWidth - (charWidths[charset.indexOf('-')] + letterSpacing);
            while (width > maxStringWidth && i > 0) {
                int offset = indexOfChar(strings[1].charAt(i));
                width -= charWidths[offset];
                width -= letterSpacing;
                i--;
            }
            strings[0] = strings[1].substring(0, i + 1) + '-';
            strings[1] = strings[1].substring(i + 1);
        } else {
            // The space or newline at lastBreak is dropped, and the text after it is kept for the
            // next line.
            strings[0] = strings[1].substring(0, lastBreak);
            strings[1] = strings[1].substring(lastBreak + 1);
        }
    }

    /**
     * Calls splitLine until nothing remains; empty text gives zero lines, while text of only
     * spaces gives one empty line.
     */
    public final String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        String[] strings = new String[2];
        strings[1] = text;
        while (strings[1].length() == 0 ? false : true) {
            splitLine(strings, maxWidth);
            lines.addElement(strings[0]);
        }
        String[] lineArray = new String[lines.size()];
        for (int i = 0; i < lineArray.length; i++) {
            lineArray[i] = (String) lines.elementAt(i);
        }
        return lineArray;
    }

    public final byte[][] encodeLines(String text, int maxWidth) {
        String[] linesArray = wrapText(text, maxWidth);
        byte[][] encodedArray = new byte[linesArray.length][];
        for (int i = 0; i < encodedArray.length; i++) {
            encodedArray[i] = encode(linesArray[i]);
        }
        return encodedArray;
    }

    /**
     * Draws only the lines that fall inside a view of viewHeight starting at y, with scrollOffset
     * shifting the text, usually upward when negative.
     */
    public final void drawLines(byte[][] lines, int x, int y, int viewHeight, int scrollOffset, int anchor, boolean showEnd) {
        int lineIndex, endIndex;

        int top = y + scrollOffset;
        int bottom = y + viewHeight;

        savedClipX = graphics.getClipX();
        savedClipY = graphics.getClipY();
        savedClipWidth = graphics.getClipWidth();
        savedClipHeight = graphics.getClipHeight();

        if (showEnd) {
            lineIndex = (-scrollOffset + getLineHeight() - 1) / getLineHeight();
            endIndex = (bottom - top) / getLineHeight();
        } else {
            lineIndex = -scrollOffset / getLineHeight();
            endIndex = (bottom - top + getLineHeight() - 1) / getLineHeight();
        }
        if (lineIndex < 0) {
            lineIndex = 0;
        }
        y = top + getLineHeight() * lineIndex;
        if (endIndex > lines.length) {
            endIndex = lines.length;
        }

        for (int i = lineIndex; i < endIndex; i++) {
            drawEncoded(lines[i], x, y, anchor);
            y += getLineHeight();
        }
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Returns null instead of throwing when the read fails.
     */
    public final String readString(DataInputStream input) {
        try {
            return input.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    // Skips blankLineCount empty-string separators, then joins lines up to the next empty one
    public final static String readText(DataInputStream input, int blankLineCount) {
        String text = "";
        try {
            String line = "";

            // Any read error or end of stream ends both loops quietly, and the text gathered so
            // far is returned.
            while (blankLineCount > 0) {
                line = input.readUTF();
                if (line.length() == 0) {
                    blankLineCount--;
                }
            }

            while ((line = input.readUTF()).length() != 0) {
                text += line + '\n';
            }
        } catch (Exception e) {
        }
        return text;
    }

    // Sections are separated by two consecutive empty strings
    public final static String[] readStringList(DataInputStream input, int blankLineCount) {
        // Vector is used because the number of strings is not known until the closing empty string
        // is read.
        Vector strings = new Vector();
        String string = null;
        int count = 0;
        try {
            // Only two empty strings in a row count as a separator. Example: blankLineCount 1 over
            // "a", "", "", "b", "c", "" returns b and c.
            while (blankLineCount > 0) {
                string = input.readUTF();
                if (string.length() == 0) {
                    count++;
                    if (count >= 2) {
                        count = 0;
                        blankLineCount--;
                    }
                } else {
                    count = 0;
                }
            }
            while ((string = input.readUTF()).length() != 0) {
                strings.addElement(string);
            }
        } catch (Exception e) {
        }
        String[] stringArray = new String[strings.size()];
        for (int i = 0; i < stringArray.length; i++) {
            stringArray[i] = (String) strings.elementAt(i);
        }
        return stringArray;
    }

    /**
     * Any exception is swallowed and null returned.
     */
    public final static DataInputStream wrapStream(InputStream input) {
        try {
            return new DataInputStream(input);
        } catch (Exception e) {
        }
        return null;
    }

    public final static void closeStream(DataInputStream input) {
        try {
            input.close();
        } catch (Exception e) {
        }
    }
}
