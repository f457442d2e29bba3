/*
 * Holds one private, mutable count that outside code cannot read.
 */
package unnamed

class CountHolder(private var count: Int)
