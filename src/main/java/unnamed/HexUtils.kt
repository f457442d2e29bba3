/*
 * Renders bytes as hex, e.g. {1, -1} becomes "01ff".
 */
package unnamed

object HexUtils {

    /** Two lower-case hex digits per byte. */
    @JvmStatic
    fun toHexString(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
