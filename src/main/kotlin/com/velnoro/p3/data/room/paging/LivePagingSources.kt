/*
 * Tracks the paging sources created for one data set so they can be invalidated or told to cancel
 * reads together. The list lives in an AtomicReference and is only ever replaced whole by
 * compare-and-set, so callers read a snapshot without locking. Registering and both bulk actions
 * also drop sources that are already invalid.
 */
package com.velnoro.p3.data.room.paging

import androidx.paging.PagingSource
import java.util.concurrent.atomic.AtomicReference

class LivePagingSources {
    /**
     * Each update swaps in a new immutable list rather than changing this one in place.
     */
    private val sourcesRef = AtomicReference<List<PagingSource<*, *>>>(emptyList())

    fun register(source: PagingSource<*, *>) {
        while (true) {
            val existing = sourcesRef.get()
            val alive = existing.filter { !it.invalid }
            val updated = alive + source
            // Fails if another thread swapped the list after the read above; the loop then
            // re-reads and retries, so no registration is lost.
            if (sourcesRef.compareAndSet(existing, updated)) {
                return
            }
        }
    }

    fun invalidateAll() {
        sourcesRef.get()
            .filter { !it.invalid }
            .forEach { source ->
                if (!source.invalid) {
                    source.invalidate()
                }
            }
        // Sources invalidated above now fail the filter and are removed here.
        pruneInvalid()
    }

    fun cancelActiveReadsAll() {
        sourcesRef.get()
            .filter { !it.invalid }
            .forEach { source ->
                when (source) {
                    is FilteredTrackPagingSource -> source.cancelActiveReads()
                    is PlaylistTrackPagingSource -> source.cancelActiveReads()
                    else -> {
                        // Sources without a cancelActiveReads method are invalidated instead.
                        if (!source.invalid) {
                            source.invalidate()
                        }
                    }
                }
            }
        pruneInvalid()
    }

    fun mostRecent(): PagingSource<*, *>? {
        // register appends, so the last valid entry is the newest registered source.
        return sourcesRef.get().lastOrNull { !it.invalid }
    }

    fun activeCount(): Int = sourcesRef.get().count { !it.invalid }

    // Retries until nothing is left to remove or the pruned list was stored.
    private fun pruneInvalid() {
        while (true) {
            val existing = sourcesRef.get()
            val alive = existing.filter { !it.invalid }
            if (alive.size == existing.size || sourcesRef.compareAndSet(existing, alive)) {
                return
            }
        }
    }
}
