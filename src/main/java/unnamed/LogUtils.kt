/*
 * Appends each message plus a newline to a per-tag file under the files dir's logs folder,
 * creating the folder first. log is synchronized, so concurrent appends never interleave.
 */
package unnamed

import java.io.File

/**
 * Diagnostic logs kept in the app's files dir, one file per tag, uploaded and then deleted.
 */
object LogUtils {

    @JvmStatic
    fun getLogFile(tag: String): File = File(File(AppContext.get().filesDir, "logs"), "$tag.log")

    @JvmStatic
    @Synchronized
    fun log(tag: String, msg: String) {
        val file = getLogFile(tag)
        file.parentFile?.mkdirs()
        file.appendText(msg + "\n")
    }
}
