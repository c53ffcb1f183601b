package com.velnoro.importer.platform.spotifycsv

/**
 * The minimal source the tokenizer reads from. close does nothing by default.
 */
interface CharReader {
    /**
     * Reads at most [length] characters into [buffer] starting at [offset].
     *
     * Returns the number of characters read, or -1 at the end of input.
     */
    fun read(buffer: CharArray, offset: Int, length: Int): Int

    /** Release any platform resources held by the reader. */
    fun close() = Unit
}
