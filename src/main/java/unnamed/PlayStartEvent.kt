/*
 * Holds one private start flag that no outside code can read.
 */
package unnamed

class PlayStartEvent(private var isStart: Boolean)
