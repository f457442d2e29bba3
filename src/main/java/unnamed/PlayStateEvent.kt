/*
 * Holds start and stop flags, which are readable but fixed once the object is built.
 */
package unnamed

class PlayStateEvent(start: Boolean, stop: Boolean) {
    var isStart = start
        private set
    var isStop = stop
        private set
}
