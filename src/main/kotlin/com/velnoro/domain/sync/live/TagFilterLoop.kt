package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.Source

/**
 * Iterates over [tagNames], looking up each tag for [source] and syncing the ones found.
 *
 * Stops as soon as the engine is no longer active or the snapshot store already
 * contains [source].
 */
internal class TagFilterLoop(
    private val engine: LiveSyncEngine,
    private val tagNames: Set<String>,
    private val source: Source
) {
    suspend operator fun invoke() {
        for (name in tagNames) {
            // Checked before every tag, including the first, and the return ends the whole loop
            // rather than skipping one name.
            if (!engine.isActive || engine.snapshotStore.contains(source)) return
            // A name with no tag for source is skipped silently.
            val tag = engine.tagRepository.getTag(name, source) ?: continue
            engine.syncTag(tag)
        }
    }
}
