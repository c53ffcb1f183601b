package com.velnoro.platform.rekordbox.live

import java.io.InputStream

/**
 * Extracts the marker-delimited strings from an `Electron Framework` binary. Each entry is
 * a 32-byte marker, a 1-byte type (1), a 1-byte length, then that many ASCII bytes.
 */
object MarkerStringReader {
    private val marker = "dL7pKGdnNz796PbbjQWNKmHXBZaB9tsX".toByteArray(Charsets.UTF_8)

    val knownVersions: Set<RekordboxAgent> = setOf(RekordboxAgent("7.2.14.0323", "3.1.4"))

    /** Streams a binary looking for the marker and collects the strings that follow it. */
    fun readMarkedStrings(input: InputStream): List<String> {
        val strings = mutableListOf<String>()
        var matched = 0
        while (true) {
            val value = input.read()
            if (value < 0) {
                break
            }
            if (value.toByte() == marker[matched]) {
                // matched counts marker bytes seen in a row; after all 32 it resets before the
                // entry is read.
                if (++matched == marker.size) {
                    matched = 0
                    val type = input.read()
                    // read returns -1 at end of stream, so a truncated entry fails the check
                    // below; a real length is 1 to 255.
                    val length = input.read()
                    if (type == 1 && length > 0) {
                        val bytes = ByteArray(length)
                        val read = input.readNBytes(bytes, 0, length)
                        // A string cut short by end of stream is dropped.
                        if (read == length) {
                            strings += String(bytes, Charsets.US_ASCII)
                        }
                    }
                }
            } else {
                // On a mismatch this byte may still begin a new marker.
                matched = if (value.toByte() == marker[0]) 1 else 0
            }
        }
        return strings
    }
}
