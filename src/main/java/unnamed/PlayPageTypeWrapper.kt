/*
 * Wraps one PlaySource passed in at construction; reassignable only inside the class.
 */
package unnamed

class PlayPageTypeWrapper(playPageType: PlaySource) {

    var playPageType = playPageType
        private set
}
