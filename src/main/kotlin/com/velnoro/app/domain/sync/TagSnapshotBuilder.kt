package com.velnoro.app.domain.sync

import arrow.core.getOrElse
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceHelpers
import com.velnoro.djlibrary.domain.core.TrackRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Builds tag snapshots for one source from the repository's tags, tracks and playlist positions.
 */
class TagSnapshotBuilder(
    private val repository: TrackRepository,
) {
    /**
     * All local tag ids whose Tag.source.source == [source]; an error from the repository yields an
     * empty set.
     */
    suspend fun getTagIdsForSource(source: Source): Set<String> =
        repository.getAllTagsForSource(source)
            .getOrElse { emptyList() }
            .mapNotNull { tag ->
                tag.source.id.takeIf { tag.source.source == source }
            }
            .toSet()

    /** Fill in idAtSource for items without a platform id, using their track's first id on [source]. */
    private suspend fun attachTrackIds(source: Source, items: List<SnapshotItem>): List<SnapshotItem> {
        val unresolved = items.filter { !it.hasPlatformId }
        val trackIds = unresolved.mapNotNull { it.trackId }
        // Skips the repository lookup when no unresolved item has a trackId.
        if (trackIds.isEmpty()) return items
        val tracks = repository.getTracksByIds(trackIds)
        // Tracks with no id on this source are left out, so their items keep their current
        // idAtSource.
        val tracksById = tracks.mapNotNull { (trackId, track) ->
            track.firstIdAtSource(source)?.let { trackId to it }
        }.toMap()
        if (tracksById.isEmpty()) return items
        return items.map { item ->
            val resolved = item.trackId?.let { tracksById[it] }
            // Rechecks hasPlatformId because an item that already has a platform id may share a
            // trackId with one that does not.
            if (resolved != null && !item.hasPlatformId) item.copy(idAtSource = resolved) else item
        }
    }

    /**
     * Returns null only when the tag is not found for the source; any other failure gives fewer or
     * no items.
     */
    suspend fun getTagSnapshot(
        tagId: String,
        source: Source
    ): TagSnapshotBundle? {
        val tag = repository.getTag(tagId, source) ?: return null

        // Tangle sources and rekordbox collection tags are built from the tag's tracks; a failure
        // to load them gives an empty snapshot.
        val items = when {
            source is Source.Tangle || tag.platformListKind == PlatformListKinds.rekordboxCollection -> {
                val tracks = try {
                    repository.getAllTracksByTag(tag).first()
                } catch (e: CancellationException) {
                    // Coroutine cancellation must propagate; without this the generic catch below
                    // would swallow it and return an empty snapshot.
                    throw e
                } catch (e: Exception) {
                    emptyList()
                }
                // Drop rows without children whose sources already appear among the children of
                // the loaded tracks, so the same entry is not listed twice.
                val childSources = tracks.flatMap { it.children }
                    .mapTo(mutableSetOf()) { it.source to it.idAtSource }
                // A track with children is always kept, even if its own sources match another
                // track's children.
                val parents = tracks.filter { track ->
                    track.children.isNotEmpty() ||
                        track.sources2.none { it.source to it.idAtSource in childSources }
                }
                parents.flatMap { track ->
                    if (source is Source.Tangle) {
                        // idAtSource is the local trackId; the order comes from the first matching
                        // playlist position, or last when there is none.
                        val entry = track.playlistPositions
                            .filter { it.playlistTagSource == source && it.playlistTagId == tagId }
                            .flatMap { it.positions }
                            .firstOrNull()
                        // Exactly one item per track; a missing position becomes Int.MAX_VALUE so
                        // it sorts after positioned items, with ties ordered by idAtSource.
                        listOf(
                            SnapshotItem(
                                idAtSource = track.trackId.toString(),
                                position = entry?.position ?: Int.MAX_VALUE,
                                addedAt = entry?.addedAt,
                                trackId = track.trackId,
                            ),
                        )
                    } else {
                        // Prefer this source's non-empty per-playlist ids for the tag; fall back to
                        // the track's ids at the source. These items carry no position.
                        val tagKey = SourceHelpers.formatKey(source.type.name, source.id, tagId)
                        val perPlaylist = track.tagTrackIdAtSource[tagKey]
                            ?.filter { it.isNotEmpty() }.orEmpty()
                        // When both lists are empty, the track contributes no items.
                        val ids = perPlaylist.ifEmpty { track.getIdsAtSource(source) }
                        ids.map { id ->
                            SnapshotItem(
                                idAtSource = id,
                                position = Int.MAX_VALUE,
                                addedAt = null,
                                trackId = track.trackId,
                            )
                        }
                    }
                }
                    .sortedWith(compareBy<SnapshotItem> { it.position }.thenBy { it.idAtSource })
            }
            !tag.capabilities.hasOrder -> {
                // Tags without an order use their tag instances directly.
                repository.getTagInstancesForTag(tag)
            }
            else -> {
                // Ordered tags: playlist positions, each non-blank playlist item id kept once;
                // rows without such an id are all kept.
                val positions = repository.getPlaylistPositionsForTag(tag)
                val seen = LinkedHashSet<String>()
                val deduped = positions.filter { item ->
                    val id = item.playlistItemIdAtSource?.ifBlank { null }
                    // add returns false for an id already seen, so the first occurrence in
                    // repository order wins and later duplicates are dropped.
                    id == null || seen.add(id)
                }
                attachTrackIds(source, deduped)
            }
        }

        return TagSnapshotBundle(
            TagSnapshot(
                source = source,
                tagIdAtSource = tagId,
                items = items,
                tagName = tag.name,
            ),
            tag.source,
        )
    }
}
