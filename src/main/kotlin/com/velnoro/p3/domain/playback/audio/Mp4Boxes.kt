package com.velnoro.p3.domain.playback.audio

import java.io.RandomAccessFile

/**
 * Written over the 4-byte type of each `tags` box.
 */
internal val freeBytes = "free".toByteArray(Charsets.ISO_8859_1)

/**
 * Returns the offsets of the type fields of the `tags` boxes inside the
 * `udta` boxes of `moov`, directly or within `trak` boxes, and rewinds
 * the file.
 */
internal fun RandomAccessFile.findTagOffsets(): List<Long> {
    val offsets = mutableListOf<Long>()
    // The top level spans the whole file.
    walkBoxes(0, length()) { type, _, payloadStart, end ->
        handleTopBox(offsets, type, payloadStart, end)
    }
    // Rewinds because the scan leaves the file pointer inside the last box read.
    seek(0)
    return offsets
}

/**
 * Walks the children of a `moov` box.
 */
private fun RandomAccessFile.handleTopBox(
    offsets: MutableList<Long>,
    type: String,
    position: Long,
    end: Long,
) {
    if (type != "moov") return
    walkBoxes(position, end) { childType, _, childPosition, childEnd ->
        handleMoovBox(offsets, childType, childPosition, childEnd)
    }
}

/**
 * Collects the `udta` boxes at this level or within a `trak` box and
 * searches them for `tags` boxes.
 */
private fun RandomAccessFile.handleMoovBox(
    offsets: MutableList<Long>,
    type: String,
    position: Long,
    end: Long,
) {
    val udtaRanges = when (type) {
        "udta" -> listOf(position to end)
        "trak" -> buildList {
            walkBoxes(position, end) { childType, _, childPosition, childEnd ->
                if (childType == "udta") add(childPosition to childEnd)
            }
        }
        else -> emptyList()
    }
    for ((udtaPosition, udtaEnd) in udtaRanges) {
        handleUdtaBox(offsets, udtaPosition, udtaEnd)
    }
}

/**
 * Adds the offset of the type field of each `tags` box to the output list.
 */
private fun RandomAccessFile.handleUdtaBox(
    offsets: MutableList<Long>,
    position: Long,
    end: Long,
) {
    walkBoxes(position, end) { type, boxStart, _, _ ->
        if (type == "tags") {
            // The type follows the 4-byte size. For example, a box at 1000 has its type at 1004.
            offsets += boxStart + 4 // skip the size field
        }
    }
}

/**
 * Calls [visitor] with the type, start, payload start and end of each box
 * in [start, end). Stops at the first malformed box.
 */
private fun RandomAccessFile.walkBoxes(
    start: Long,
    end: Long,
    visitor: (String, Long, Long, Long) -> Unit,
) {
    var position = start
    val header = ByteArray(8)
    // A box header needs at least 8 bytes, for the size and type.
    while (position + 8 <= end) {
        seek(position)
        readFully(header)
        var size = header.uint32(0)
        var payloadStart = position + 8
        if (size == 0L) {
            // The box extends to the end of the enclosing range.
            size = end - position
        } else if (size == 1L) {
            // A 64-bit size follows the type.
            if (payloadStart + 8 > end) return // Malformed.
            // Read big-endian. A value with the top bit set is negative and is rejected below.
            size = readLong()
            payloadStart += 8
        }
        // The size must cover the header and fit in the range. Since it is at least 8, the
        // position always advances and the loop ends.
        if (size < payloadStart - position || size > end - position) return // Malformed.

        val next = position + size
        visitor(String(header, 4, 4, Charsets.ISO_8859_1), position, payloadStart, next)
        position = next
    }
}

/**
 * Big-endian and unsigned: bytes 00 00 01 00 give 256. A Long keeps values above 2^31 positive.
 */
private fun ByteArray.uint32(i: Int): Long =
    ((this[i].toLong() and 0xFF) shl 24) or
        ((this[i + 1].toLong() and 0xFF) shl 16) or
        ((this[i + 2].toLong() and 0xFF) shl 8) or
        (this[i + 3].toLong() and 0xFF)
