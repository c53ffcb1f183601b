package com.velnoro.platform.bandcampdownloads

/**
 * Byte-stream writer abstraction used by the Bandcamp-downloads feature.
 */
public interface ByteSink {
    /**
     * Append [length] bytes starting at [offset] in [bytes].
     */
    public fun write(bytes: ByteArray, offset: Int, length: Int)

    /**
     * Ensure any buffered writes reach persistent storage.
     */
    public fun flush()

    /**
     * Finalize and release resources.
     */
    public fun close()
}
