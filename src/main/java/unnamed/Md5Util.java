/*
 * Computes MD5 digests and turns them into text through HexUtils.toHexString. It takes either a
 * string, encoded as UTF-8, or raw bytes.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Util {

    public static String hashString(String message) {
        // Null, empty or whitespace-only input yields null instead of a hash.
        if (message == null || message.trim().length() < 1) {
            return null;
        }
        String result;
        try {
            result = hashBytes(message.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so this only wraps the checked exception in an
            // unchecked one.
            throw new RuntimeException(e.getMessage(), e);
        }
        return result;
    }

    public static String hashBytes(byte[] data) {
        String result;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageData = digest.digest(data);
            result = HexUtils.toHexString(messageData);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return result;
    }

}
