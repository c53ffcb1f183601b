/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters.
 * md5Digest pads the message to a multiple of 64 bytes and mixes each block into four running
 * 32-bit words through 64 steps driven by shiftAmounts and sineTable. It then writes the four
 * words out as 16 bytes. Int arithmetic wraps, which supplies the modulo 2^32 additions the
 * algorithm needs.
 */
package com.velnoro.p3.logging

import kotlin.math.sin

private val shiftAmounts =
    intArrayOf(
        7,
        12,
        17,
        22,
        7,
        12,
        17,
        22,
        7,
        12,
        17,
        22,
        7,
        12,
        17,
        22,
        5,
        9,
        14,
        20,
        5,
        9,
        14,
        20,
        5,
        9,
        14,
        20,
        5,
        9,
        14,
        20,
        4,
        11,
        16,
        23,
        4,
        11,
        16,
        23,
        4,
        11,
        16,
        23,
        4,
        11,
        16,
        23,
        6,
        10,
        15,
        21,
        6,
        10,
        15,
        21,
        6,
        10,
        15,
        21,
        6,
        10,
        15,
        21,
    )

/**
 * Each entry is the integer part of |sin(i + 1)| times 2^32. Values above Int.MAX_VALUE keep their
 * 32 bits as negative Ints.
 */
private val sineTable =
    IntArray(64) { index ->
        val value = kotlin.math.abs(sin((index + 1).toDouble())) * 4294967296.0
        value.toLong().toInt()
    }

internal fun md5Hex(input: String): String {
    val bytes = input.encodeToByteArray()
    return md5Digest(bytes).joinToString(separator = "") { byte ->
        byte.toHex()
    }
}

/**
 * Masking with 0xFF stops negative bytes from sign-extending, and padStart keeps the width at two:
 * 0x0A gives "0a", and -1 gives "ff".
 */
private fun Byte.toHex(): String = toInt().and(0xFF).toString(16).padStart(2, '0')

private fun md5Digest(input: ByteArray): ByteArray {
    val bitLength = input.size.toLong() * 8
    // Pads so that 0x80 plus zeros ends 8 bytes short of a 64-byte boundary. An empty input gets
    // 55 zeros (1 + 55 + 8 = 64), and a 56-byte input gets 63 (56 + 1 + 63 + 8 = 128).
    val paddingLength = (56 - (input.size + 1) % 64 + 64) % 64
    val padded = input + byteArrayOf(0x80.toByte()) + ByteArray(paddingLength)
    val lengthBytes = ByteArray(8)
    var temp = bitLength
    // The bit length is stored least significant byte first.
    repeat(8) { i ->
        lengthBytes[i] = ((temp ushr (8 * i)) and 0xFF).toByte()
    }
    val message = padded + lengthBytes

    var a0 = 0x67452301
    var b0 = 0xEFCDAB89.toInt()
    var c0 = 0x98BADCFE.toInt()
    var d0 = 0x10325476

    val m = IntArray(16)
    var offset = 0
    while (offset < message.size) {
        repeat(16) { i ->
            val index = offset + i * 4
            // Each 64-byte block is read as sixteen little-endian words.
            m[i] =
                (message[index].toInt() and 0xFF) or
                ((message[index + 1].toInt() and 0xFF) shl 8) or
                ((message[index + 2].toInt() and 0xFF) shl 16) or
                ((message[index + 3].toInt() and 0xFF) shl 24)
        }

        var a = a0
        var b = b0
        var c = c0
        var d = d0

        repeat(64) { i ->
            val (f, g) =
                when (i / 16) {
                    0 -> (b and c) or (b.inv() and d) to i
                    1 -> (d and b) or (d.inv() and c) to ((5 * i + 1) % 16)
                    2 -> (b xor c xor d) to ((3 * i + 5) % 16)
                    else -> (c xor (b or d.inv())) to ((7 * i) % 16)
                }
            val temp = a + f + sineTable[i] + m[g]
            a = d
            d = c
            c = b
            b += Integer.rotateLeft(temp, shiftAmounts[i])
        }

        a0 += a
        b0 += b
        c0 += c
        d0 += d
        offset += 64
    }

    val result = ByteArray(16)
    repeat(4) { i ->
        val part =
            when (i) {
                0 -> a0
                1 -> b0
                2 -> c0
                else -> d0
            }
        // Words are written low byte first, in the order a0, b0, c0, d0.
        result[i * 4] = (part ushr 0 and 0xFF).toByte()
        result[i * 4 + 1] = (part ushr 8 and 0xFF).toByte()
        result[i * 4 + 2] = (part ushr 16 and 0xFF).toByte()
        result[i * 4 + 3] = (part ushr 24 and 0xFF).toByte()
    }
    return result
}
