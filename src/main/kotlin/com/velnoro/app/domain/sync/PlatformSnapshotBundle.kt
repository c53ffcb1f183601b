package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag

/**
 * A built [snapshot] together with its pending tag and tracks, the not-importable
 * tracks by key ([notImportable]) and the keys hidden on import ([hiddenOnImport]).
 */
data class PlatformSnapshotBundle(
    val snapshot: TagSnapshot,
    val pendingTag: Tag,
    val pendingTracks: Set<SourcedTrack> = emptySet(),
    val notImportable: Map<String, NotImportableTrack> = emptyMap(),
    val hiddenOnImport: Set<String> = emptySet(),
    /**
     * True when [snapshot] is a reused stored baseline instead of a rebuilt one.
     */
    val reusedBase: Boolean = false,
) {
    /** The keys of [notImportable] as a plain set. */
    val notImportableKeys: Set<String> get() = notImportable.keys
}
