package uikit.common.util.string;

/** Stand-in for NIM UIKit's StringUtil: counts a string's width, 1 per ASCII char, 2 per other char. */
public final class StringUtil {

    public static int counterChars(String s) {
        int count = 0;
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                count += s.charAt(i) < 0x80 ? 1 : 2;
            }
        }
        return count;
    }
}
