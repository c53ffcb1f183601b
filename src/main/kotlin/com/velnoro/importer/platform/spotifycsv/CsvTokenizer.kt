package com.velnoro.importer.platform.spotifycsv

/**
 * Buffered character source over a [CharReader] with one character of lookahead.
 * Characters are returned as their code; -1 marks the end of input.
 */
internal class CsvTokenizer(
    private val reader: CharReader,
) {
    /**
     * An 8192-character buffer, so the reader is called once per chunk rather than once per
     * character.
     */
    private val buffer = CharArray(8192)
    private var bufferLength = 0
    private var bufferPos = 0

    // Int.MIN_VALUE means no character has been peeked yet.
    private var peeked: Int = Int.MIN_VALUE

    fun peek(): Int {
        if (peeked == Int.MIN_VALUE) peeked = readChar()
        return peeked
    }

    fun next(): Int {
        return if (peeked != Int.MIN_VALUE) {
            val value = peeked
            peeked = Int.MIN_VALUE
            value
        } else {
            readChar()
        }
    }

    private fun readChar(): Int {
        if (bufferPos >= bufferLength) {
            bufferLength = readWithRetry(reader, buffer, 0, buffer.size)
            bufferPos = 0
            // Any non-positive refill count is reported as end of input (-1). bufferLength stays
            // non-positive, so the next call tries to refill again.
            if (bufferLength <= 0) return -1
        }
        // .code is never negative, so a real character can never be mistaken for the -1 end
        // marker.
        return buffer[bufferPos++].code
    }

    private companion object
}
