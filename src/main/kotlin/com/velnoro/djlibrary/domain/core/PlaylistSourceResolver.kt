/*
 * Picks the addedAt to show for a track and the source it came from. resolveEntry narrows the
 * positions by a list binding and the current entry, then passes them to resolveCandidates, which
 * takes the newest dated entry or else marks a default source type as unavailable. Tangle
 * positions and bindings that no search, captured or local tag check claims are set aside by the
 * same test in both places.
 */
package com.velnoro.djlibrary.domain.core

/** A playlist position paired with one of its entries. */
private data class CandidateEntry(val position: PlaylistPosition, val entry: PositionEntry)

/** Source types accepted as a default when no entry carries an `addedAt`. */
private val defaultSourceTypes = setOf(SourceType.Soundcloud, SourceType.SpotifyCsv)

/**
 * Tag ids per source type that let that source type serve as the default when
 * every position of that type uses one of them.
 */
private val fallbackTagIds = mapOf(SourceType.YouTube to setOf("LL"))

/**
 * Returns the newest dated entry among the positions, or an unavailable result when none is dated;
 * a given playlistTagId restricts the positions to that tag first.
 */
fun resolveCandidates(
    positions: List<PlaylistPosition>,
    trackSources: List<TrackSource> = emptyList(),
    tags: List<Tag> = emptyList(),
    playlistTagId: String? = null,
): AddedAtInfo {
    val filteredPositions = if (playlistTagId != null) {
        positions.filter { it.playlistTagId == playlistTagId }
    } else {
        positions
    }.filter { hasAddedAt ->
        // Drop Tangle positions that are neither search, captured nor local tags.
        !hasAddedAt.playlistTagSource.type.let { type ->
            type == SourceType.Tangle &&
                !SearchTagMatcher.instance.isSearchTag(
                    type,
                    hasAddedAt.playlistTagSource.id,
                    hasAddedAt.playlistTagId,
                ) &&
                !CapturedTagFactory.instance.isCapturedTag(
                    type,
                    hasAddedAt.playlistTagSource.id,
                    hasAddedAt.playlistTagId,
                ) &&
                !LocalTagFactory.instance.isLocalTag(
                    type,
                    hasAddedAt.playlistTagSource.id,
                    hasAddedAt.playlistTagId,
                )
        }
    }

    /**
     * Flattens every position into its entries and keeps the latest non-null addedAt; on a tie
     * maxByOrNull keeps the first one met.
     */
    val newest = filteredPositions.asSequence()
        .flatMap { position -> position.positions.asSequence().map { CandidateEntry(position = position, entry = it) } }
        .filter { it.entry.addedAt != null }
        .maxByOrNull { it.entry.addedAt!! }
    if (newest != null) {
        val distinctSources = filteredPositions.map { it.playlistTagSource.type }.distinct()
        val distinctTags = filteredPositions.map { it.playlistTagId }.distinct()
        // Ambiguity counts every filtered position, dated or not: a Soundcloud tag a plus a
        // YouTube tag LL makes two sources, so the newest entry's tag name is shown to tell them
        // apart.
        val isAmbiguous = distinctSources.size > 1 || distinctTags.size > 1
        val tagName = if (isAmbiguous) {
            tags.find { it.id == newest.position.playlistTagId }?.name
        } else {
            null
        }
        return AddedAtInfo(
            addedAt = newest.entry.addedAt,
            sourceType = newest.position.playlistTagSource.type,
            playlistName = tagName,
            shouldShowDisambiguation = isAmbiguous,
            isUnavailable = false,
            unavailableSourceType = null,
        )
    }

    // No candidate with a real `addedAt`: first look for a default source type
    // among the track sources, then for a source type whose positions all use
    // its fallback tag ids.
    val defaultSourceType = trackSources.map { it.source.type }.toSet()
        .find { it in defaultSourceTypes }
        ?: filteredPositions.map { it.playlistTagSource.type }.distinct().find { type ->
            val allowedTagIds = fallbackTagIds[type] ?: return@find false
            val sourcePositions = filteredPositions.filter { it.playlistTagSource.type == type }
            sourcePositions.isNotEmpty() && sourcePositions.all { it.playlistTagId in allowedTagIds }
        }

    /**
     * A bound tag name is looked up only for types chosen by fallback tag ids, such as YouTube
     * with LL; Soundcloud and SpotifyCsv defaults carry none.
     */
    val boundTagName = if (defaultSourceType != null && defaultSourceType !in defaultSourceTypes) {
        filteredPositions.find { it.playlistTagSource.type == defaultSourceType }?.playlistTagId
            ?.let { tagId -> tags.find { it.id == tagId }?.name }
    } else {
        null
    }

    return AddedAtInfo(
        addedAt = null,
        sourceType = null,
        playlistName = null,
        shouldShowDisambiguation = false,
        isUnavailable = defaultSourceType != null,
        unavailableSourceType = defaultSourceType,
        unavailablePlaylistName = boundTagName,
    )
}

/**
 * Resolves the addedAt for one list binding and, optionally, one entry, falling back to resolution
 * over all positions when the binding cannot narrow them.
 */
fun resolveEntry(
    positions: List<PlaylistPosition>,
    trackSources: List<TrackSource>,
    tags: List<Tag>,
    binding: AddedAtListContext?,
    entry: PositionEntry?,
): AddedAtInfo {
    // Without a binding, or with an orphan Tangle binding, nothing can narrow the positions.
    if (binding == null || isOrphanTangle(binding)) {
        return resolveCandidates(positions, trackSources, tags)
    }

    val matchingPlaylists = positions.filter { matchesBinding(binding, it) }
    val candidatePositions = when {
        entry == null -> matchingPlaylists
        // With an entry but no matching playlist, the entry's own addedAt is shown under the
        // binding's source type; an undated entry falls back to all positions.
        matchingPlaylists.isEmpty() -> {
            val currentEntryAddedAt = entry.addedAt
            return currentEntryAddedAt?.let {
                AddedAtInfo(
                    addedAt = it,
                    sourceType = binding.sourceType,
                    playlistName = null,
                )
            } ?: resolveCandidates(positions, trackSources, tags)
        }
        else -> {
            // Only the first matching playlist is kept, with its entries replaced by the given
            // entry, so that entry's addedAt alone is judged.
            val primaryPlaylist = matchingPlaylists.first()
            listOf(primaryPlaylist.copy(positions = listOf(entry)))
        }
    }

    // Reached only when no entry was given and nothing matched.
    if (candidatePositions.isEmpty()) {
        return resolveCandidates(positions, trackSources, tags)
    }

    // Track sources are limited to the binding's source type, so the default-source fallback
    // cannot name another source.
    val scopedTrackSources = trackSources.filter { it.source.type == binding.sourceType }
    return resolveCandidates(candidatePositions, scopedTrackSources, tags)
}

private fun matchesBinding(binding: AddedAtListContext, position: PlaylistPosition): Boolean =
    position.playlistTagSource.type == binding.sourceType &&
        position.playlistTagSource.id == binding.sourceId &&
        position.playlistTagId == binding.tagIdAtSource

fun isOrphanTangle(binding: AddedAtListContext): Boolean =
    binding.sourceType == SourceType.Tangle &&
        !SearchTagMatcher.instance.isSearchTag(
            binding.sourceType,
            binding.sourceId,
            binding.tagIdAtSource,
        ) &&
        !CapturedTagFactory.instance.isCapturedTag(
            binding.sourceType,
            binding.sourceId,
            binding.tagIdAtSource,
        ) &&
        !LocalTagFactory.instance.isLocalTag(
            binding.sourceType,
            binding.sourceId,
            binding.tagIdAtSource,
        )
