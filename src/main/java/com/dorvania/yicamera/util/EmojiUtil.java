/*
 * Scans the string by code point, so a surrogate pair is checked as one character and stepped over
 * as two chars, stopping at the first match. Null and empty strings give false.
 */
package com.dorvania.yicamera.util;

/**
 * Finds emoji in names the server cannot store.
 */
public class EmojiUtil {

    /**
     * True when the text has a character outside the Basic Multilingual Plane (where emoji
     * live), a Miscellaneous Symbols or Dingbats character, or an emoji joiner or selector.
     */
    public static boolean containsEmoji(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            if (c > 0xFFFF || (c >= 0x2600 && c <= 0x27BF) || c == 0x200D || c == 0xFE0F) {
                return true;
            }
            i += Character.charCount(c);
        }
        return false;
    }
}
