/*
 * Pairs a fixed list position with a PlaySource that can be changed.
 */
package unnamed

class PlayTarget(val position: Int, var playPageType: PlaySource)
