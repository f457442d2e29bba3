/*
 * Pairs a nullable music id with an integer like type, both read-only.
 */
package unnamed

class MusicLikeEvent(val musicId: String?, val likeType: Int)
