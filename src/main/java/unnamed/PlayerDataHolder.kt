/*
 * Holds one MusicListResult from construction; callers can read but not reassign it.
 */
package unnamed

class PlayerDataHolder(playerData: MusicListResult) {
    var playerData = playerData
        private set
}
