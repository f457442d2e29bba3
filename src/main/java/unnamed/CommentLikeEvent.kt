/*
 * Carries a comment's list position and its new like flag.
 */
package unnamed

class CommentLikeEvent(val position: Int, val isLike: Int)
