package com.velnoro.music.platform

/** Checks that a paged list was read in full. */
object ReadCompleteness {
    /**
     * Throws [IncompleteReadException] when fewer than [expected] items were read
     * from [source], so a partially read list is not treated as complete.
     */
    fun checkFullyRead(source: String, count: Int, expected: Int?) {
        // A null expected skips the check, and reading more than expected passes.
        if (expected != null && count < expected) {
            throw IncompleteReadException(
                "Read $count of $expected items from $source; the list was not read in full",
            )
        }
    }
}
