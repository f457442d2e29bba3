package unnamed

/** The first frame of the share video is saved (as the share screenshot). */
class VideoSaveEvent
