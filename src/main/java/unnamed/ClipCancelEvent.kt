package unnamed

/**
 * Posted when the clip screen is left without a crop.
 */
class ClipCancelEvent
