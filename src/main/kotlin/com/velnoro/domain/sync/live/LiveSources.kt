/*
 * Derives state flows that react to the live-mode selection and the set of source ids with a live
 * run, by combining each input flow with both through CombinedStateFlow and recomputing on any
 * change. Only withSyncStatus reads the run ids; the other functions ignore them. The two filters
 * drop keys whose second ':'-separated part resolves to a source in live mode.
 */
package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceInfo
import com.velnoro.app.domain.sync.UncountedChanges
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.flow.StateFlow

fun <K> StateFlow<Map<K, SyncEvent>>.withSyncStatus(
    liveMode: StateFlow<LiveMode>,
    liveRunSourceIds: StateFlow<Set<Long>>,
    keyToId: (K) -> Source,
): StateFlow<Map<K, SyncEvent>> =
    CombinedStateFlow(this, liveMode, liveRunSourceIds) { map, mode, runIds ->
        map.mapValues { (key, event) ->
            val source = keyToId(key)
            // The key-to-source lambda runs once per entry on every recompute.
            event.adjustSyncMode(mode.includes(source), source.id in runIds)
        }
    }

fun StateFlow<Map<Source, SourceInfo>>.withSourceInfo(
    liveMode: StateFlow<LiveMode>,
    liveRunSourceIds: StateFlow<Set<Long>>,
): StateFlow<Map<Source, SourceInfo>> =
    CombinedStateFlow(this, liveMode, liveRunSourceIds) { map, mode, _ ->
        map.mapValues { (source, info) ->
            if (mode.includes(source)) {
                // Live sources report no pending changes, since live sync takes them at once; all
                // other entries pass through unchanged.
                info.copy(
                    pendingChanges = 0,
                )
            } else {
                info
            }
        }
    }

fun StateFlow<Map<String, Int>>.filterLiveEntries(
    liveMode: StateFlow<LiveMode>,
    liveRunSourceIds: StateFlow<Set<Long>>,
    fileIdToSource: (Long) -> Source?,
): StateFlow<Map<String, Int>> =
    CombinedStateFlow(this, liveMode, liveRunSourceIds) { map, mode, _ ->
        map.filterKeys { key ->
            // The source id is the second ':'-separated part of the key.
            val id = key.split(':').getOrNull(1)?.toLongOrNull()
            val source = id?.let { fileIdToSource(it) }
            // Keys with no numeric second part, or whose id resolves to no source, are kept. For
            // example, "a:7" is dropped only when source 7 is in live mode.
            source == null || !mode.includes(source)
        }
    }

fun StateFlow<UncountedChanges>.filterLiveSelections(
    liveMode: StateFlow<LiveMode>,
    liveRunSourceIds: StateFlow<Set<Long>>,
    fileIdToSource: (Long) -> Source?,
): StateFlow<UncountedChanges> =
    CombinedStateFlow(this, liveMode, liveRunSourceIds) { sel, mode, _ ->
        fun fileKeyExcluded(key: String): Boolean {
            val id = key.split(':').getOrNull(1)?.toLongOrNull()
            val source = id?.let { fileIdToSource(it) }
            // Returns true for keys to keep, using the same rule as filterLiveEntries.
            return source == null || !mode.includes(source)
        }
        // Filtering into a LinkedHashSet keeps the surviving keys in their original order.
        UncountedChanges(
            sourceKeys = sel.sourceKeys.filterTo(LinkedHashSet<String>(), ::fileKeyExcluded),
            countedListKeys = sel.countedListKeys.filterTo(LinkedHashSet<String>(), ::fileKeyExcluded),
        )
    }
