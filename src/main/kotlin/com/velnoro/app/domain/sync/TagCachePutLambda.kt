/*
 * Caches each incoming bundle under its source tag id, registers that id with SyncProgress, runs
 * the action, and always returns true. A repeated id replaces the earlier bundle.
 */
package com.velnoro.app.domain.sync

internal class TagCachePutLambda(
    private val cache: MutableMap<String, PlatformSnapshotBundle>,
    private val progress: SyncProgress,
    private val action: suspend () -> Unit,
) : suspend (PlatformSnapshotBundle) -> Boolean {
    override suspend operator fun invoke(bundle: PlatformSnapshotBundle): Boolean {
        val tagId = bundle.snapshot.tagIdAtSource
        cache[tagId] = bundle
        progress.addKnownId(tagId)
        action()
        return true
    }
}
