/*
 * resolve reads the LRC text from the cached path, or downloads it with one shared OkHttpClient
 * and writes it to the cache. It then turns every time tag into a LyricLine and sorts the result
 * by time. Any read or network exception is printed and yields null.
 */
package unnamed

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Turns a song's LRC url into its timed lines: the cached file when there is one, else the url
 * fetched and cached. It blocks, so callers run it off the main thread. Null when there is nothing.
 */
class LyricUrlResolver private constructor() {

    private val client = OkHttpClient()
    /**
     * Matches [mm:ss] with an optional fraction, as in [01:02] or [01:02.50].
     */
    private val timeTag = Regex("""\[(\d+):(\d+)(?:\.(\d+))?]""")

    fun resolve(url: String?): List<LyricLine>? {
        if (url.isNullOrEmpty()) return null
        val text = try {
            MediaCache.getCachedLrc(url)?.let { File(it).readText() } ?: fetch(url)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return null
        val lines = ArrayList<LyricLine>()
        for (line in text.lines()) {
            // The text is the line with every tag stripped. Lines without a tag add nothing.
            val content = line.replace(timeTag, "").trim()
            // A line such as "[00:10][01:20]Hi" yields two entries with the text "Hi", at 10000
            // and 80000 ms.
            for (tag in timeTag.findAll(line)) {
                val (min, sec, fraction) = tag.destructured
                // The fraction is read as a decimal, so "5" and "50" both give 500 ms, and
                // [01:02.5] becomes 62000 + 500 = 62500.
                val millis = if (fraction.isEmpty()) 0 else (("0.$fraction").toDouble() * 1000).toInt()
                lines.add(LyricLine((min.toInt() * 60 + sec.toInt()) * 1000 + millis, content))
            }
        }
        return lines.sortedBy { it.time }
    }

    private fun fetch(url: String): String? {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            val text = response.body()!!.string()
            File(MediaCache.getLrcPath(url)).apply { parentFile.mkdirs() }.writeText(text)
            return text
        }
    }

    companion object {
        private val instance = LyricUrlResolver()

        fun getInstance() = instance
    }
}
