/*
 * Holds one PlaySource fixed at construction; only this class can reassign it.
 */
package unnamed

class PlayPageTypeHolder(playPageType: PlaySource) {

    var playPageType = playPageType
        private set
}
