/*
 * Predicates over merge previews decide which playlists and tracks count as mergeable.
 * applyIgnoredHolds returns copies of the previews with reviewed changes marked, so later checks
 * see them that way. Track checks build on isStructuralTrackChange, which accepts Added, Removed
 * and Moved, and skip hidden, quiet or fully held tracks. Playlist checks combine those track
 * checks with the playlist's status and conflict.
 */
package com.velnoro.p3.domain.sync.merge

import com.velnoro.domain.sync.review.HoldReason
import com.velnoro.domain.sync.review.ReviewedChanges
import com.velnoro.domain.sync.review.SyncChangeSide

private val localStructuralStatuses = setOf(
    PlaylistChangeStatus.AddedLocally,
    PlaylistChangeStatus.RemovedLocally,
    PlaylistChangeStatus.RenamedLocally,
)

fun isStructuralTrackChange(track: TrackMergePreview) =
    track.changeType == TrackChangeType.Added ||
        track.changeType == TrackChangeType.Removed ||
        track.changeType == TrackChangeType.Moved

fun isMergeableTrackChange(track: TrackMergePreview) =
    !track.isHidden && !track.isQuiet && !track.isFullyHeld && isStructuralTrackChange(track)

fun isMergeableTrack(track: TrackMergePreview) = isMergeableTrackChange(track)

/**
 * For example, a visible NoPlaylistChanges playlist whose only structural track is a fully held
 * Added returns false. A visible status other than Modified or NoPlaylistChanges always returns
 * true.
 */
fun isPlaylistSafeToMerge(playlist: PlaylistMergePreview): Boolean {
    if (playlist.isPlaylistHidden) return false
    if (isTrackOnlyModification(playlist)) return false
    if (playlist.status == PlaylistChangeStatus.NoPlaylistChanges &&
        playlist.trackPreviews.none(::isMergeableTrack)
    ) return false
    return true
}

private fun isTrackOnlyModification(playlist: PlaylistMergePreview): Boolean {
    // Only an unconflicted Modified playlist can be a track-only modification.
    if (playlist.status != PlaylistChangeStatus.Modified || playlist.conflict != null) return false
    val tracks = playlist.trackPreviews.filter { !it.isHidden && isStructuralTrackChange(it) }
    // With no visible structural tracks this returns false, so such a Modified playlist still
    // passes isPlaylistSafeToMerge.
    return tracks.isNotEmpty() && tracks.all { it.isFullyHeld || it.isQuiet }
}

fun hasUnmergeableChange(playlist: PlaylistMergePreview): Boolean {
    if (playlist.isPlaylistHidden) return false
    // Any other status, such as AddedLocally, counts as unmergeable outright.
    if (playlist.status != PlaylistChangeStatus.NoPlaylistChanges &&
        playlist.status != PlaylistChangeStatus.Modified
    ) return true
    // A conflict blocks merging until a resolution has been chosen.
    if (playlist.conflict != null && playlist.conflict.resolution == null) return true
    return playlist.trackPreviews.any(::isMergeableTrackChange)
}

/**
 * True once any playlist reports hasUnmergeableChange; an empty list gives false.
 */
fun allPlaylistsMergeable(list: List<PlaylistMergePreview>): Boolean =
    list.any(::hasUnmergeableChange)

fun nonRemovedTracks(playlist: PlaylistMergePreview) =
    if (playlist.isPlaylistHidden) emptyList() else playlist.trackPreviews.filter { !it.isHidden }

/**
 * Only visible structural changes that are fully held are listed; a hidden playlist yields none.
 */
fun pendingTrackChanges(playlist: PlaylistMergePreview) =
    if (playlist.isPlaylistHidden) emptyList()
    else playlist.trackPreviews.filter { !it.isHidden && it.isFullyHeld && isStructuralTrackChange(it) }

/**
 * Reviewed local playlist changes become Modified, and reviewed track changes get an
 * Ignored hold on the Tangle side.
 */
fun applyIgnoredHolds(
    list: List<PlaylistMergePreview>,
    reviewed: ReviewedChanges,
): List<PlaylistMergePreview> = list.map { playlist ->
    val status = if (reviewed.listChanges.contains(playlist.tagIdAtSource) &&
        playlist.status in localStructuralStatuses
    ) PlaylistChangeStatus.Modified else playlist.status

    // Each track's change is built for the Tangle side and looked up in the reviewed set. Tracks
    // for which createSyncChange returns null stay unchanged.
    val trackPreviews = playlist.trackPreviews.map { track ->
        val change = track.createSyncChange(playlist.tagIdAtSource, SyncChangeSide.Tangle)
        if (change != null && reviewed.trackChanges.contains(change)) {
            track.copy(holds = track.holds + (SyncChangeSide.Tangle to HoldReason.Ignored))
        } else track
    }

    // A reviewed local status set to Modified here sends the playlist down the Modified paths of
    // isTrackOnlyModification and hasUnmergeableChange.
    playlist.copy(status = status, trackPreviews = trackPreviews)
}
