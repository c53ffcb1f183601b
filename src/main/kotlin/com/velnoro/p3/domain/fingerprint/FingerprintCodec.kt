/*
 * Converts a Fingerprint to a compact byte array and back. encode writes the frame count and the
 * peak count. Then, for each peak, it writes the gap from the previous peak's frame and the bin as
 * two little-endian bytes. decode reads the same sequence and adds up the gaps to rebuild absolute
 * frames. It rejects input that ends early or has bytes left over. ByteWriter and ByteReader are
 * private cursors that hold the only mutable state, and each call creates a fresh one.
 */
package com.velnoro.p3.domain.fingerprint

import kotlin.ranges.coerceAtLeast

/**
 * Binary encoding for [Fingerprint]. Compact and dependency-free:
 *
 * ```
 * varint frameCount
 * varint peakCount
 * repeat peakCount: varint frameDelta (first delta is the absolute first frame)
 *                   uint16le bin64
 * ```
 */
object FingerprintCodec {

    fun encode(fingerprint: Fingerprint): ByteArray {
        // The 16 bytes cover the two header varints, and 3 bytes per peak assume a one-byte gap
        // plus a two-byte bin. The buffer grows if larger gaps need more bytes.
        val out = ByteWriter(capacity = 16 + fingerprint.peakCount * 3)
        out.writeVarint(fingerprint.frameCount)
        out.writeVarint(fingerprint.peakCount)
        var previousFrame = 0
        repeat(fingerprint.peakCount) { i ->
            val frame = fingerprint.peakFrames[i]
            // Gaps must not be negative because writeVarint rejects them. For example, frames 10
            // and 12 store the gaps 10 and 2.
            require(frame >= previousFrame) { "Peaks must be in time order" }
            out.writeVarint(frame - previousFrame)
            previousFrame = frame

            val bin = fingerprint.peakBins64[i]
            require(bin in 0..0xFFFF) { "Peak bin out of range: $bin" }
            // A bin of 0x1234 is written as 0x34 followed by 0x12.
            out.writeByte(bin and 0xFF)
            out.writeByte(bin ushr 8)
        }
        return out.toByteArray()
    }

    fun decode(bytes: ByteArray): Fingerprint {
        val input = ByteReader(bytes)
        val frameCount = input.readVarint()
        val peakCount = input.readVarint()

        val peakFrames = IntArray(peakCount)
        val peakBins = IntArray(peakCount)
        var previousFrame = 0
        repeat(peakCount) { i ->
            previousFrame += input.readVarint()
            peakFrames[i] = previousFrame
            // readByte returns a value from 0 to 255, so the OR rebuilds the bin without sign
            // extension.
            peakBins[i] = input.readByte() or (input.readByte() shl 8)
        }
        require(input.isAtEnd) { "Trailing bytes in fingerprint" }

        return Fingerprint(
            peakFrames = peakFrames,
            peakBins64 = peakBins,
            frameCount = frameCount,
        )
    }

    /** Growable byte buffer that writes single bytes and varints. */
    private class ByteWriter(capacity: Int) {
        private var buffer = ByteArray(capacity.coerceAtLeast(16))
        private var size = 0

        fun writeByte(value: Int) {
            // Doubling never starts from zero, because the capacity is at least 16.
            if (size == buffer.size) buffer = buffer.copyOf(size * 2)
            buffer[size++] = value.toByte()
        }

        fun writeVarint(value: Int) {
            require(value >= 0) { "Negative varint: $value" }
            var remaining = value
            // Emit seven bits per byte; the top bit marks "more bytes follow".
            while (remaining >= 0x80) {
                // For example, 300 is written as 0xAC and then 0x02.
                writeByte((remaining and 0x7F) or 0x80)
                remaining = remaining ushr 7
            }
            writeByte(remaining)
        }

        fun toByteArray(): ByteArray = buffer.copyOf(size)
    }

    private class ByteReader(private val data: ByteArray) {
        private var position = 0

        val isAtEnd: Boolean get() = position == data.size

        fun readByte(): Int {
            require(position < data.size) { "Fingerprint ends early" }
            return data[position++].toInt() and 0xFF
        }

        fun readVarint(): Int {
            var result = 0
            var shift = 0
            while (true) {
                val byte = readByte()
                result = result or ((byte and 0x7F) shl shift)
                if (byte < 0x80) return result
                shift += 7
                // This stops reading after at most five bytes.
                require(shift < 32) { "Varint too long" }
            }
        }
    }
}
