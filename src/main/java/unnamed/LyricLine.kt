package unnamed

import java.io.Serializable

/**
 * One timed line of an LRC lyric: its start in milliseconds and its text.
 */
class LyricLine(val time: Int, val content: String) : Serializable
