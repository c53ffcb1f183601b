/*
 * Describes one playlist's merge: its names, kind, capabilities and visibility, the tangle,
 * platform, base and merged snapshots, each side's modifications, status, per-track previews and
 * any conflict.
 */
package com.velnoro.p3.domain.sync.merge

import com.velnoro.djlibrary.domain.core.ListCapabilities
import com.velnoro.djlibrary.domain.core.ListVisibility
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PlatformListKind
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.app.domain.sync.SyncChange
import com.velnoro.app.domain.sync.TagSnapshot

/**
 * resolveTrackChanges copies this with new trackPreviews and leaves every other field untouched.
 */
data class PlaylistMergePreview(
    val tagName: String,
    val platformName: String,
    val tagIdAtSource: String,
    val tagType: TagType,
    val platformListKind: PlatformListKind,
    val capabilities: ListCapabilities,
    val visibility: ListVisibility,
    val tangleSnapshot: TagSnapshot?,
    val platformSnapshot: TagSnapshot?,
    val baseSnapshot: TagSnapshot?,
    val tangleChanges: SyncChange.Modification?,
    val platformChanges: SyncChange.Modification?,
    val mergedSnapshot: TagSnapshot?,
    val status: PlaylistChangeStatus,
    val trackPreviews: List<TrackMergePreview>,
    val conflict: PlaylistConflict?,
    val platformTagMetadata: List<Metadata>,
    val isPlaylistHidden: Boolean,
    val previousName: String?
)
