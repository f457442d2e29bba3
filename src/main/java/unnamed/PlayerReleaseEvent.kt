package unnamed

/**
 * Posted on logout: the screens holding the player let it go.
 */
class PlayerReleaseEvent
