package com.velnoro.importer.platform.spotifycsv

/**
 * Whether [e] represents a transient timeout: either a [SpotifyCsvException]
 * or any error whose message mentions a timeout. Anything else (notably
 * [CsvParser.UnterminatedQuoteException]) is structural and must propagate
 * immediately without retry.
 */
fun isTimeout(e: Throwable): Boolean {
    if (e is SpotifyCsvException) return true
    val msg = e.message ?: ""
    return msg.contains("timed out", ignoreCase = true) ||
        msg.contains("timeout", ignoreCase = true)
}

/**
 * Perform a blocking [CharReader.read], retrying up to [maxAttempts] times
 * when the read surfaces a transient timeout (see [isTimeout]). Structural
 * failures propagate immediately.
 */
fun readWithRetry(
    reader: CharReader,
    cs: CharArray,
    offset: Int,
    length: Int,
    maxAttempts: Int = 4,
): Int {
    var lastError: Throwable? = null
    // With the default of 4 there are at most 4 reads and no delay between them.
    repeat(maxAttempts) {
        try {
            return reader.read(cs, offset, length)
        } catch (t: Throwable) {
            // Always rethrown first, whatever its message says.
            if (t is CsvParser.UnterminatedQuoteException) throw t
            if (!isTimeout(t)) throw t
            lastError = t
        }
    }
    // Reached with a null lastError only when maxAttempts is zero or less, so no read happened.
    throw lastError ?: SpotifyCsvException("Operation timed out")
}
