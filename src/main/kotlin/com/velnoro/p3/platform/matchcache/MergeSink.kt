package com.velnoro.p3.platform.matchcache

/**
 * Sink for the write path of evidence persistence.
 */
internal interface MergeSink {
    /** Queue one submission. May be buffered or written immediately. */
    suspend fun submit(submission: MergeSubmission)

    /**
     * Asks the sink to make pending buffered submissions durable.
     * Implementations that do not buffer may ignore this.
     */
    suspend fun flush()

    /**
     * Tell the sink no more submissions are coming and any buffered
     * state should be flushed before completion.
     */
    suspend fun drain()

    /** No-op sink. */
    object NoOpMergeSink : MergeSink {
        override suspend fun submit(submission: MergeSubmission) = Unit
        override suspend fun flush() = Unit
        override suspend fun drain() = Unit
    }
}
