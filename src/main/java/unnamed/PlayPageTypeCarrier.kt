/*
 * Carries one PlaySource set at construction, read-only to callers.
 */
package unnamed

class PlayPageTypeCarrier(playPageType: PlaySource) {

    var playPageType = playPageType
        private set
}
