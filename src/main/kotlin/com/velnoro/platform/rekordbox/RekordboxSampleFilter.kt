package com.velnoro.platform.rekordbox

import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.SourceInstanceVisibility
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.SyncVisibilityReason

/**
 * Rekordbox adapter policy for known sample/default-sound metadata.
 */
object RekordboxSampleFilter {
    /**
     * Decides whether a Rekordbox track is part of Rekordbox's shipped default-sound set.
     */
    internal fun isDefaultSoundTrack(track: RekordboxTrack): Boolean {
        return isDefaultSound(track.title, track.artists, track.album)
    }

    /**
     * Returns visibility updates for the Rekordbox source and the given existing sources
     * when the metadata describes a default sound, otherwise an empty list.
     */
    internal fun sourcesForTrack(
        sourceId: Long,
        idAtSource: String,
        title: String,
        artists: List<String>,
        album: String?,
        existing: List<Triple<SourceType, Long, String>>,
    ): List<PendingSourceVisibilityUpdate> {
        // Metadata that is not a default sound yields no updates, so callers register nothing for
        // it.
        if (!isDefaultSound(title, artists, album)) return emptyList()
        return buildSourceList(sourceId, idAtSource, existing)
    }

    /**
     * Registers default-sound visibility for the Rekordbox source and the track's existing
     * sources, and returns the track carrying these updates.
     */
    internal fun addRekordboxSources(
        registry: SourceEntryRegistry,
        rekordbox: Source.Rekordbox,
        idAtSource: String,
        track: SourcedTrack,
    ): SourcedTrack {
        // Each existing meta source gets the same importable default-sound visibility as the
        // Rekordbox entry.
        val existingSources = track.metaSources.map { metaSource ->
            Triple(metaSource.source.type, metaSource.source.id, metaSource.idAtSource)
        }
        val updates = buildSourceList(rekordbox.id, idAtSource, existingSources)
        // Every update is registered before the copy, so the returned track matches the registry
        // contents.
        updates.forEach { registry.register(it.sourceType, it.sourceId, it.idAtSource, it.visibility) }
        return track.copy(importVisibilityUpdates = updates)
    }

    private fun buildSourceList(
        sourceId: Long,
        idAtSource: String,
        existing: List<Triple<SourceType, Long, String>>,
    ): List<PendingSourceVisibilityUpdate> {
        val visible = SourceInstanceVisibility(
            syncHidden = true,
            syncReason = SyncVisibilityReason.RekordboxDefaultSound,
        )
        return buildList {
            // The Rekordbox entry always comes first, then existing sources in their given order.
            // The list is never empty, and a pair already in existing is added again.
            add(
                PendingSourceVisibilityUpdate(
                    sourceType = SourceType.Rekordbox,
                    sourceId = sourceId,
                    idAtSource = idAtSource,
                    visibility = visible,
                ),
            )
            existing.forEach { (sourceType, srcId, idAtSource) ->
                add(
                    PendingSourceVisibilityUpdate(
                        sourceType = sourceType,
                        sourceId = srcId,
                        idAtSource = idAtSource,
                        visibility = visible,
                    ),
                )
            }
        }
    }

    private val LIBRARY_TAGS = setOf("rekordbox", "loopmasters")
    private val EXCLUDED_TITLES = listOf("groove circuit factor")
    private val GENERIC_TITLE_PATTERN = Regex("^(breaks|house|techno)\\s+\\d+$", RegexOption.IGNORE_CASE)

    /**
     * Returns true when the metadata matches a known default sound: a Rekordbox/Loopmasters
     * artist tag with a generic title or known album, or no artist and a built-in sound name.
     */
    fun isDefaultSound(
        title: String,
        artists: List<String>,
        album: String?,
    ): Boolean {
        // A blank title is never a default sound, even with a matching artist tag.
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return false

        // Tags are compared trimmed and lowercased. Blank tags are dropped, so ["  "] counts as
        // having no artist.
        val cleaned = artists.map { it.trim().lowercase() }
        val filtered = cleaned.filter { it.isNotEmpty() }
        // A null album becomes empty, and the album check can never match an empty string.
        val albumLc = album?.trim()?.lowercase().orEmpty()

        if (filtered.any { it in LIBRARY_TAGS }) {
            if ("rekordbox" in filtered) {
                // The whole title must match: "House 12" and "techno  3" match, but "House" and
                // "House 12a" do not.
                if (GENERIC_TITLE_PATTERN.matches(trimmed)) return true
                // For the rekordbox tag, an album containing "groove circuit factor" also counts
                // as a default sound, whatever the title.
                if (EXCLUDED_TITLES.any { albumLc.contains(it) }) return true
            }
            // The loopmasters tag alone is enough, whatever the title or album.
            if ("loopmasters" in filtered) return true
        }

        // The name list applies only when there is no non-blank artist. Tracks by other artists
        // never match it.
        if (filtered.isEmpty()) {
            val titleLc = trimmed.lowercase()
            if (titleLc in DEFAULT_SOUND_NAMES) return true
            // Prefix match: "snare9 long" matches "snare9".
            if (DEFAULT_SOUND_NAMES.any { titleLc.startsWith(it) }) return true
        }
        return false
    }

    private val DEFAULT_SOUND_NAMES = setOf(
        "clash cymbal",
        "rewind",
        "snare9",
        "horn",
        "snare8",
        "clap",
        "needle scratch",
        "cymbal",
        "siren",
        "sinewave",
        "noise",
    )
}
