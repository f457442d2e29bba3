/*
 * Holds a play page's type, loop flag and source, each readable but not settable outside.
 */
package unnamed

class PlayPageConfig(type: String, loop: Boolean, playPageType: PlaySource) {
    var type = type
        private set
    var isLoop = loop
        private set
    var playPageType = playPageType
        private set
}
