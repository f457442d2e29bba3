/*
 * Holds one PlaySource given at construction; callers can only read it.
 */
package unnamed

class PlayPageTypeBox(playPageType: PlaySource) {

    var playPageType = playPageType
        private set
}
