package unnamed

/**
 * Holds a single position value; there is no setter.
 */
class ItemPosition2(val position: Int)
