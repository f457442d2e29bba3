/*
 * Bundles a user id, an index and a play source, all read-only.
 */
package unnamed

class PlayPageRequest(val uid: String, val index: Int, val playPageType: PlaySource)
