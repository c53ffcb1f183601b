package com.velnoro.app.domain.sync

/**
 * Paces the import of a source's tags: a paused source's import waits, a cancelled one stops.
 */
interface TagImportThroughput {
    fun pause(sourceId: Long)
    fun resume(sourceId: Long)
    fun cancel(sourceId: Long)

    /** Sources whose import was cancelled. */
    fun cancelledSourceIds(): Set<Long>
}

/** Imports run unpaced: pause, resume and cancel change nothing and nothing is cancelled. */
object NoOpTagImportThroughput : TagImportThroughput {
    override fun pause(sourceId: Long) {}
    override fun resume(sourceId: Long) {}
    override fun cancel(sourceId: Long) {}
    override fun cancelledSourceIds(): Set<Long> = emptySet()
}
