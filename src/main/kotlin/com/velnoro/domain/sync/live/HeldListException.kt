package com.velnoro.domain.sync.live

/**
 * Thrown when a list is held for review instead of being written.
 */
class HeldListException(
    val listName: String,
    val reason: String,
) : Exception("“$listName” was held for review: $reason") {
    /**
     * Left empty so that extension functions can be declared on the companion.
     */
    companion object
}
