/*
 * Wraps a single read-only list position in an object.
 */
package unnamed

class ItemPosition(val position: Int)
