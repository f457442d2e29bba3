/*
 * Holds a no-network flag that outside code can read but not change.
 */
package unnamed

class NetworkStateEvent(isNoNetwork: Boolean) {
    var isNoNetwork = isNoNetwork
        private set
}
