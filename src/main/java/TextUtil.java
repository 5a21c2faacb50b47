import javax.microedition.lcdui.Graphics;

/** Text utilities: measurement, wrapping, template formatting and drawing. */
public class TextUtil {
    /** Per-character glyph table indexed by byte value (negative = no glyph). */
    public static byte[] charWidths;

    /** Measures the height of a string: one line height per line, lines separated by '|'. */
    public static int measureWidth(String p_text) {
        int pos = GameAssets.lineHeight;
        char[] chars = p_text.toCharArray();

        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '|') {
                pos += GameAssets.lineHeight;
            }
        }

        return pos;
    }

    /**
     * Multi-pattern replacement: scans once, replacing any of the listed
     * substrings at their match positions.
     */
    public static String replaceEach(String p_src, String[] p_find, String[] p_repl) {
        int pos = 0;
        int lastPos = p_src.length();
        int[] keyLen = new int[p_find.length];
        StringBuffer buffer = new StringBuffer(lastPos);

        for (int k = 0; k < p_find.length; k++) {
            keyLen[k] = p_find[k].length();
        }

scan:
        for (int index = 0; index < lastPos; index++) {
            for (int k = 0; k < p_find.length; k++) {
                // A match may end exactly at the end of the string. Keys are tried in array order,
                // and the first one that matches wins.
                if (index + keyLen[k] <= lastPos && p_src.regionMatches(false, index, p_find[k], 0, keyLen[k])) {
                    if (pos < index) {
                        buffer.append(p_src.substring(pos, index));
                    }

                    buffer.append(p_repl[k]);
                    // After the outer loop's increment, scanning continues at the character right
                    // after the match.
                    index += keyLen[k] - 1;
                    pos = index + 1;
                    continue scan;
                }
            }
        }

        if (pos < lastPos) {
            buffer.append(p_src.substring(pos, lastPos));
        }

        return buffer.toString();
    }

    /** Replaces every occurrence of {@code p_find} in {@code p_src} with {@code p_repl}. */
    public static String replaceAll(String p_src, String p_find, String p_repl) {
        int index = p_src.indexOf(p_find);

        while (index >= 0) {
            StringBuffer buffer = new StringBuffer(p_src);
            buffer.delete(index, index + p_find.length());
            buffer.insert(index, p_repl);
            p_src = buffer.toString();
            // Searching continues from after the inserted text, so a replacement that contains the
            // search text is not replaced again.
            index = p_src.indexOf(p_find, index - p_find.length() + p_repl.length() + 1);
        }

        return p_src;
    }

    public static String formatInt(String template, int value) {
        return replaceAll(template, "%i", Integer.toString(value));
    }

    /** Skips the first {@code trigger} lines, then draws up to {@code lineCount} lines centered at the given position. */
    public static void drawWrapped(Graphics g, String text, int x, int y, int firstColor, int trigger, int lineCount) {
        // The offset is reset so nextToken starts reading from the beginning of the text.
        GameAssets.tokenEnd = 0;

        for (int skipped = 0; skipped < trigger; skipped++) {
            if (GameAssets.nextLine(text) == null) {
                return;
            }
        }

        int color = firstColor;

        for (int line = 0; line < lineCount; line++) {
            String lineText = GameAssets.nextLine(text);
            if (lineText == null) {
                return;
            }

            GameAssets.drawCentered(g, lineText, x, y, color);
            // Only the first line uses firstColor; the lines after it use selectedIndex.
            color = GameAssets.fontColor;
            // Lines are spaced 1.25 line heights apart; for example, a lineHeight of 8 gives a
            // 10-pixel step.
            y += (5 * GameAssets.lineHeight) >> 2;
        }

    }

    /**
     * Returns the text with the byte 127 placed at the break points so no line is wider than
     * cursor pixels. Spaces, '|', '-' and 127 end a word, and '_' has zero width.
     */
    public static String wrapText(String p_text, int cursor) {
        int wordWidth = 0;
        // This starts at minus one space so the first word on a line adds no leading space.
        int lineWidth = -GameAssets.spaceWidth;
        int tabOffset = 0;
        int mode = -1;
        if (p_text.length() == 0) {
            return p_text;
        }
        byte[] bytes = p_text.getBytes();
        int i = 0;

        while (i < bytes.length) {
            if (bytes[i] != 32 && bytes[i] != '|' && bytes[i] != 127 && bytes[i] != '-') {
                if (bytes[i] == '%' && i + 1 < bytes.length && bytes[i + 1] == 't') {
                    tabOffset += GameAssets.tabWidth;
                } else if (bytes[i] != '_') {
                    byte glyph = charWidths[bytes[i] & 255];
                    if (glyph >= 0) {
                        wordWidth += SpriteSheet.getPaletteG(35, glyph) + GameAssets.charSpacing;
                    } else {
                        wordWidth += GameAssets.spaceWidth;
                    }
                }
            } else {
                // If the word does not fit, the break before it becomes a line break and the word
                // starts the new line.
                if (tabOffset + lineWidth + wordWidth + GameAssets.spaceWidth > cursor) {
                    if (mode >= 0) {
                        bytes[mode] = 127; // mark the previous break as a line break
                    }
                    lineWidth = wordWidth;
                } else {
                    lineWidth += wordWidth + GameAssets.spaceWidth;
                }

                if (bytes[i] == '|') {
                    lineWidth = -GameAssets.spaceWidth;
                    tabOffset = 0;
                } else if (bytes[i] == 127) {
                    lineWidth = -GameAssets.spaceWidth;
                }

                wordWidth = 0;
                mode = i;
            }

            i++;
        }

        if (tabOffset + lineWidth + wordWidth + GameAssets.spaceWidth > cursor && mode >= 0) {
            bytes[mode] = 127;
        }

        return new String(bytes);
    }
}
