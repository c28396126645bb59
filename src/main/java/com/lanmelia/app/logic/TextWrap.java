package com.lanmelia.app.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * Breaks text into lines that fit a width, for text drawn straight on a canvas.
 *
 * Chinese text breaks between any two characters; a Latin word is moved whole to the next line
 * when the line has a space to break at. The last allowed line ends in "…" when text was cut.
 */
public final class TextWrap {

    private static final String ELLIPSIS = "…";

    /** Width of s[start, end) as it will be drawn. */
    public interface Measurer {
        float width(CharSequence s, int start, int end);
    }

    private TextWrap() {
    }

    /** At most maxLines lines of text, each no wider than maxWidth (but never empty). */
    public static List<String> wrap(Measurer measurer, String text, float maxWidth, int maxLines) {
        List<String> lines = new ArrayList<String>();
        String s = text == null ? "" : text.trim();
        int start = 0;
        while (start < s.length() && lines.size() < maxLines) {
            int end = fit(measurer, s, start, maxWidth);
            if (end < s.length() && isWordChar(s.charAt(end)) && isWordChar(s.charAt(end - 1))) {
                int space = s.lastIndexOf(' ', end - 1);
                if (space > start) end = space + 1;
            }
            if (end < s.length() && lines.size() == maxLines - 1) {
                lines.add(ellipsize(measurer, s.substring(start).trim(), maxWidth));
                break;
            }
            lines.add(s.substring(start, end).trim());
            start = end;
            while (start < s.length() && s.charAt(start) == ' ') start++;
        }
        return lines;
    }

    /** End of the longest run from start that fits, at least one character. */
    private static int fit(Measurer m, CharSequence s, int start, float maxWidth) {
        int end = start + Character.charCount(Character.codePointAt(s, start));
        while (end < s.length()) {
            int next = end + Character.charCount(Character.codePointAt(s, end));
            if (m.width(s, start, next) > maxWidth) break;
            end = next;
        }
        return end;
    }

    /** As much of rest as fits together with a trailing "…". */
    private static String ellipsize(Measurer m, String rest, float maxWidth) {
        int end = 0;
        while (end < rest.length()) {
            int next = end + Character.charCount(rest.codePointAt(end));
            String candidate = rest.substring(0, next) + ELLIPSIS;
            if (m.width(candidate, 0, candidate.length()) > maxWidth) break;
            end = next;
        }
        return rest.substring(0, end).trim() + ELLIPSIS;
    }

    // Letters and digits of alphabetic scripts, which should not be split mid-word.
    private static boolean isWordChar(char c) {
        return c < 0x2E80 && Character.isLetterOrDigit(c);
    }
}
