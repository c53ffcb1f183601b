/*
 * Represents one track assembled from several sources, with its tags, albums and per-source
 * instances, and answers lookup, cover, merge and playback questions about it. getMergedSources
 * combines instance-derived sources with the plain source list. resolveEntries groups that merged
 * list through TrackSourceGrouper, and the playable, duplicate, count and album-id queries all
 * build on those groups. Each call recomputes from scratch, with nothing cached. Cover lookups
 * fall back from the track's own cover to matching album covers, then to the first album that has
 * any cover.
 */
package com.velnoro.djlibrary.domain.core

import com.velnoro.streaming.domain.playback.PlaybackMechanism
import com.velnoro.streaming.domain.playback.PlaybackResolver

data class EntangledTrack(
    val trackId: Long,
    val sources: List<TrackSource>,
    val trackInfo: TrackInfo,
    val tags: List<Tag>,
    val playlistPositions: List<PlaylistPosition> = emptyList(),
    val albums: List<Album>,
    val children: List<TrackSource> = emptyList(),
    val tagTrackIdAtSource: Map<String, Set<String>> = emptyMap(),
    val trackCover: ImageItem? = null,
    val instances: List<SourceTrack> = emptyList()
) {
    /**
     * Keeps first-appearance order and drops repeated ids, so two rows with the same source and id
     * give a single entry.
     */
    fun getIdsAtSource(source: Source): List<String> =
        sources.asSequence()
            .filter { it.source == source }
            .map { it.idAtSource }
            .distinct()
            .toList()
    fun firstIdAtSource(source: Source): String? = getIdsAtSource(source).firstOrNull()
    /**
     * Searches only the plain sources list, not the instance-derived sources used by
     * resolveEntries.
     */
    fun findSourceTrack(source: Source): TrackSource? =
        sources.firstOrNull { it.source == source }
    // True when at least one playback candidate is not an external open.
    fun hasExternalOpenPlayback(): Boolean =
        PlaybackResolver.instance.buildCandidates(this).any { it.mechanism != PlaybackMechanism.ExternalOpen }

    /**
     * An album without a cover is skipped, so the result is the first non-null album cover in list
     * order.
     */
    fun getCover(): ImageItem? = trackCover ?: albums.firstNotNullOfOrNull { it.info.albumCover }
    /**
     * For names "A", "", "A", "B" this gives "A, B". It returns null rather than an empty string
     * when no non-blank name remains.
     */
    fun joinAlbumNames(): String? = albums.map { it.info.name }.filter { it.isNotBlank() }.distinct().takeIf { it.isNotEmpty() }?.joinToString()

    /**
     * Entries are grouped by source type and source id. A group is kept only when it holds at
     * least two distinct idAtSource values, meaning one source carries the track under different
     * ids. File sources are excluded.
     */
    fun findDuplicatedEntries(): List<TrackInstance> =
        resolveEntries()
            .filter { it.primary.source.isNotFile() }
            .groupBy { it.primary.source.type to it.primary.source.id }
            .filter { (_, entries) -> entries.distinctBy { entry -> entry.primary.idAtSource }.size > 1 }
            .values
            .flatten()

    /**
     * Instance sources come first, and a plain source is appended only if no instance already
     * produced its source and id pair. For example, instance (A, "1") and sources (A, "1") and (B,
     * "2") give instance (A, "1") then (B, "2").
     */
    fun getMergedSources(): List<TrackSource> {
        if (instances.isEmpty()) return sources
        val instanceSources = instances.map { it.toTrackSource() }
        if (sources.isEmpty()) return instanceSources
        val knownSourceKeys = instanceSources.map { it.source to it.idAtSource }.toSet()
        return instanceSources + sources.filter { (it.source to it.idAtSource) !in knownSourceKeys }
    }

    /** [sources] together with the per-instance sources; see [getMergedSources]. */
    val sources2: List<TrackSource> get() = getMergedSources()

    /**
     * Returns this unchanged when merging yields a list equal to the current sources.
     */
    fun withMergedSources(): EntangledTrack {
        val merged = getMergedSources()
        return if (sources == merged) this else copy(sources = merged)
    }

    fun resolveEntries(): List<TrackInstance> = TrackSourceGrouper.group(getMergedSources()).groups
    fun getPlayableEntries(): List<TrackInstance> =
        resolveEntries().filter { it.primary.source.type.isPlayable() }

    /**
     * Each entry's albumId is taken from a matching instance, matched first by sourceTrackId
     * against the instance id, then by source and idAtSource. With duplicate keys, associate keeps
     * the last instance. Entries without a match are left as they are.
     */
    fun withResolvedIds(): List<TrackInstance> {
        val playableEntries = getPlayableEntries()
        if (instances.isEmpty()) return playableEntries
        val albumBySourceId = instances.associate { it.id to it.albumId }
        val albumBySource = instances.associate { (it.source to it.idAtSource) to it.albumId }
        return playableEntries.map { entry ->
            val id = entry.primary.sourceTrackId?.let { albumBySourceId[it] } ?: albumBySource[entry.primary.source to entry.primary.idAtSource]
            if (id != null) entry.copy(albumId = id) else entry
        }
    }
    fun getPlayableCount(): Int = getPlayableEntries().size
    /**
     * IncludeHidden counts every playable entry. Other scopes defer to TrackVisibilityRules.
     */
    fun hasMultipleTracks(scope: TrackVisibilityScope = TrackVisibilityScope.IncludeHidden): Boolean =
        if (scope == TrackVisibilityScope.IncludeHidden) getPlayableCount() >= 2
        else TrackVisibilityRules.listForScope(this, scope).size >= 2

    /**
     * If no instance matches the entry, the filtered track is returned as is. Otherwise only
     * title, artists and genres fall back to existing values. Bpm, key, date, label, duration,
     * rating and comments take the instance's values even when null. An existing color is reused
     * only if its id matches; otherwise a new one with an empty name is made. Albums shrink to the
     * instance's albumId, possibly to an empty list.
     */
    fun mergeEntry(entry: TrackInstance): EntangledTrack {
        val entangledTrack = SourceHelpers.filterGroup(this, entry)
        val instance = instances.firstOrNull { it.source == entry.primary.source && it.idAtSource == entry.primary.idAtSource } ?: return entangledTrack
        val filteredAlbum = instance.albumId?.let { albumId -> entangledTrack.albums.filter { it.info.id == albumId } } ?: entangledTrack.albums
        return entangledTrack.copy(
            trackInfo = TrackInfo(
                title = instance.title ?: entangledTrack.trackInfo.title,
                artists = instance.artists.ifEmpty { entangledTrack.trackInfo.artists },
                bpm = instance.bpm,
                key = instance.key,
                genres = entangledTrack.trackInfo.genres,
                releaseDate = instance.releaseDate,
                recordLabel = instance.label,
                duration = instance.durationSeconds,
                starRating = instance.starRating,
                comments = instance.comments,
                color = instance.colorId?.let { colorId ->
                    entangledTrack.trackInfo.color?.takeIf { it.id == colorId } ?: TrackColor(colorId, "")
                }
            ),
            albums = filteredAlbum
        )
    }

    /**
     * After the track cover, this tries an album with a source matching both the source and
     * albumIdAtSource, then an album whose name equals that id, then the per-source lookup.
     */
    fun getCoverForTrackSource(source: TrackSource): ImageItem? =
        this.trackCover
            ?: source.albumIdAtSource?.let { currentAlbumId ->
                this.albums.firstOrNull { album -> album.sources.any { sourceAlbum -> sourceAlbum.source == source.source && sourceAlbum.idAtSource == currentAlbumId } }?.info?.albumCover
                    ?: this.albums.firstOrNull { it.info.name == currentAlbumId }?.info?.albumCover
                    ?: getCoverForSource(source.source)
            }
            ?: getCoverForSource(source.source)

    /**
     * Falls back to getCover, so any album cover is returned if none belongs to this source.
     */
    fun getCoverForSource(source: Source): ImageItem? =
        this.trackCover
            ?: this.albums.firstOrNull { album -> album.sources.any { it.source == source } }?.info?.albumCover
            ?: getCover()
}
