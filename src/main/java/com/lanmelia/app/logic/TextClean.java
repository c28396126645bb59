package com.lanmelia.app.logic;

/**
 * Cleans text that arrives from the site before it is shown in the app's own lists.
 */
public final class TextClean {

    private TextClean() {
    }

    /** The text without emoji and pictographic symbols (and their joiners), trimmed. */
    public static String stripEmoji(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            if (!isEmoji(cp)) out.appendCodePoint(cp);
        }
        return out.toString().trim();
    }

    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)      // pictographs, emoticons, flags, transport ...
                || (cp >= 0x2600 && cp <= 0x27BF)    // miscellaneous symbols, dingbats
                || (cp >= 0x2300 && cp <= 0x23FF)    // watch, hourglass, media buttons
                || (cp >= 0x2B00 && cp <= 0x2BFF)    // stars, large arrows and circles
                || (cp >= 0xFE00 && cp <= 0xFE0F)    // variation selectors
                || (cp >= 0xE0000 && cp <= 0xE007F)  // tag characters
                || cp == 0x200D || cp == 0x20E3;     // zero-width joiner, keycap
    }
}
