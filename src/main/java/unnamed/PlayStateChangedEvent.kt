package unnamed

/**
 * Posted by PlaybackService whenever playback starts or stops.
 */
class PlayStateChangedEvent
