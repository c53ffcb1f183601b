package com.velnoro.domain.sound

/**
 * A profile vector as a BLOB: little-endian IEEE floats, 4 bytes per dimension. The dimension
 * is implied by the blob's length.
 */
object VectorCodec {
    /** Encodes a vector to a compact float byte array. */
    fun toBytes(vector: FloatArray): ByteArray {
        // Each float takes 4 bytes, so 3 dimensions give 12 bytes.
        val bytes = ByteArray(vector.size * 4)
        var offset = 0
        for (v in vector) {
            val bits = v.toRawBits()
            // Low byte first: 1.0f (0x3F800000) is written as 00 00 80 3F.
            bytes[offset++] = bits.toByte()
            bytes[offset++] = (bits ushr 8).toByte()
            bytes[offset++] = (bits ushr 16).toByte()
            bytes[offset++] = (bits ushr 24).toByte()
        }
        return bytes
    }

    /** Decodes a float byte array into a vector. */
    fun toFloats(bytes: ByteArray): FloatArray {
        // Throws IllegalArgumentException for a truncated blob. Empty bytes decode to an empty
        // vector.
        require(bytes.size % 4 == 0) { "Vector bytes not a multiple of 4" }
        val vector = FloatArray(bytes.size / 4)
        for (i in vector.indices) {
            // Masking with 0xFF stops a negative byte's sign extension from overwriting the higher
            // bytes.
            val bits =
                (bytes[i * 4].toInt() and 0xFF) or
                    ((bytes[i * 4 + 1].toInt() and 0xFF) shl 8) or
                    ((bytes[i * 4 + 2].toInt() and 0xFF) shl 16) or
                    ((bytes[i * 4 + 3].toInt() and 0xFF) shl 24)
            vector[i] = Float.fromBits(bits)
        }
        return vector
    }
}
