package unnamed

/**
 * The home feed's song was stopped: the feed shows its stopped mark and pauses.
 */
class MusicStoppedEvent
