package unnamed

/**
 * Posted on logout: whoever holds the player lets it go.
 */
class PlayerReleaseEvent
