/*
 * Holds a pause flag that outside code can read but not change.
 */
package unnamed

class PauseEvent(pause: Boolean) {
    var isPause = pause
        private set
}
