/*
 * Adapts a java.io.Reader to CharReader, forwarding each read and close straight to it.
 */
package com.velnoro.importer.platform.spotifycsv

import java.io.Reader

internal class ReaderCharReader(private val reader: Reader) : CharReader {
    override fun read(buffer: CharArray, offset: Int, length: Int): Int =
        reader.read(buffer, offset, length)

    override fun close() = reader.close()
}
