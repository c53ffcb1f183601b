package com.velnoro.p3.domain.playback.audio

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import net.sourceforge.jaad.mp4.MP4InputStream

/**
 * An [MP4InputStream] over a file in which the type of every `tags` box
 * found by [findTagOffsets] reads as `free`, so the box is skipped.
 * Only reads are masked; seeks only move the position.
 */
internal class Mp4MaskingInputStream(file: File) : MP4InputStream() {

    private val file = RandomAccessFile(file, "r")
    /**
     * If the scan fails, no stream exists to own the handle, so it is closed before rethrowing.
     */
    private val maskOffsets = try {
        this.file.findTagOffsets()
    } catch (e: Throwable) {
        this.file.close()
        throw e
    }

    override fun read(): Int {
        val position = file.filePointer
        val byte = file.read()
        if (byte < 0) return byte
        // Any byte inside a masked type field reads as the matching byte of "free".
        return maskedByteAt(position) ?: byte
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val position = file.filePointer
        val read = file.read(buffer, offset, length)
        if (read <= 0) return read

        // Mask every run overlapping [position, position + read).
        for (start in maskOffsets) {
            // `at` is relative to this read, so a type field only partly inside the range is
            // masked only where it overlaps.
            freeBytes.forEachIndexed { i, masked ->
                val at = start + i - position
                if (at in 0..<read) buffer[offset + at.toInt()] = masked
            }
        }
        return read
    }

    override fun skip(n: Long): Long {
        // Fails instead of skipping nothing.
        val position = file.filePointer
        if (n <= 0) throw IOException("Invalid MP4 skip of $n bytes at offset $position")

        // Clamped to the file length. At the end, skip throws EOFException rather than returning
        // 0.
        val target = minOf(position + n, file.length())
        if (target <= position) throw EOFException("MP4 box extends past end of file at offset $position")

        file.seek(target)
        return target - position
    }

    override fun getOffset() = file.filePointer

    override fun seek(pos: Long) {
        file.seek(pos)
    }

    override fun seekSupported() = true

    override fun hasLeft() = file.filePointer < file.length() - 1

    override fun available(): Int =
        minOf(Int.MAX_VALUE.toLong(), file.length() - file.filePointer - 1).toInt()

    override fun close() {
        file.close()
    }

    private fun maskedByteAt(position: Long): Int? {
        for (start in maskOffsets) {
            val index = position - start
            if (index in freeBytes.indices) return freeBytes[index.toInt()].toInt()
        }
        return null
    }
}
