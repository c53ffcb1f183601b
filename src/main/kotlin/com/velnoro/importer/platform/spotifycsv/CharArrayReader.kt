/*
 * Hands out a string's characters to CharReader callers in consecutive chunks, advancing a cursor,
 * and returns -1 once all are consumed.
 */
package com.velnoro.importer.platform.spotifycsv

class CharArrayReader(text: String) : CharReader {
    private val chars = text.toCharArray()
    private var position = 0

    override fun read(cs: CharArray, offset: Int, length: Int): Int {
        if (position >= chars.size) return -1
        val n = minOf(length, chars.size - position)
        chars.copyInto(cs, offset, position, position + n)
        position += n
        return n
    }

}
