/*
 * Sends one source gap to the matching syncer call and returns whether the gap counts as synced.
 */
package com.velnoro.domain.sync.collection

private class ConditionalSync(
    private val source: SourceGap,
    private val syncer: CollectionSyncer,
    private val batch: CollectionBatchHandler,
    private val predicate: () -> Boolean,
) {
    suspend fun run(): Boolean = when (source) {
        is SourceGap.MissingSourceGraph -> {
            syncer.syncSourceInstance(source.sourceInstanceSyncKey, includeParents = true, batch)
            // A missing graph always reports true here, whatever the sync did.
            true
        }
        is SourceGap.MissingSourceTracks -> syncer.syncSourceInstance(source, batch, predicate)
    }
}
