/*
 * Posted by FollowCallback: the user id, plus action 1 for follow and 0 for unfollow.
 */
package unnamed

class UserActionEvent(val userId: String, val action: Int)
