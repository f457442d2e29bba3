/*
 * Holds a user id privately and exposes an integer action code.
 */
package unnamed

class UserActionRequest(private val userId: String, val action: Int)
