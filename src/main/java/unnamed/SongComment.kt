package unnamed

import java.io.Serializable

/**
 * One barrage of a song.
 */
open class SongComment : ApiData(), Serializable
