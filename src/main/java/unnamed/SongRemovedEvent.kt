/*
 * Event that holds only the list position of a removed song.
 */
package unnamed

class SongRemovedEvent(val position: Int)
