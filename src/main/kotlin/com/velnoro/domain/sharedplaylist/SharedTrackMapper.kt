package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedTrack
import com.velnoro.p3.api.sharedplaylist.SharedTrackRef
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.SourceLinkNormalizer
import com.velnoro.djlibrary.domain.core.SourceType

/**
 * Maps [EntangledTrack] rows to [SharedTrack] payloads.
 *
 * Links are collected from all [EntangledTrack.sources2] rows in a stable
 * source-priority order (see [SourceLinkNormalizer.defaultSourceTypes]), falling back
 * to a Tangle ref built from [fallbackTangleId] when no external refs exist.
 */
object SharedTrackMapper {
    /**
     * Returns null when the trimmed title is empty, or when there are no external refs and no
     * non-blank fallback id.
     */
    fun toSharedTrack(j: EntangledTrack, fallbackTangleId: String?): SharedTrack? {
        // The ISRC comes from the first source whose trimmed value is non-blank, uppercased so
        // "usabc" and "USABC" match.
        val isrc = j.sources2.asSequence()
            .mapNotNull { it.getMetadataWithKey("isrc")?.trim() }
            .firstOrNull { it.isNotBlank() }
            ?.uppercase()
        val refs = collectRefs(j).ifEmpty {
            // This `return` leaves toSharedTrack itself, because ifEmpty is inline. A Tangle ref
            // is added only when no external ref survives.
            val tangleId = fallbackTangleId?.takeIf { it.isNotBlank() } ?: return null
            listOf(SharedTrackRef(source = "Tangle", id = tangleId))
        }
        val title = j.trackInfo.title.trim()
        if (title.isEmpty()) return null
        val artists = j.trackInfo.artists
            .map { it.name.trim() }
            .filter { it.isNotEmpty() }
        val album = j.albums.firstOrNull()?.info?.name?.trim()?.takeIf { it.isNotEmpty() }
        return SharedTrack(
            title = title,
            artists = artists,
            album = album,
            durationSeconds = j.trackInfo.duration,
            isrc = isrc,
            coverUrl = artworkUrl(j),
            refs = refs,
        )
    }

    /** Builds ordered [SharedTrackRef] entries from all attached external sources. */
    fun collectRefs(j: EntangledTrack): List<SharedTrackRef> = j.sources2
        .filter { src ->
            src.source.type in SourceLinkNormalizer.defaultSourceTypes &&
                src.idAtSource.isNotBlank()
        }
        .sortedWith(
            compareBy {
                // Unlisted types were filtered out above, so the index is never -1. The sort is
                // stable, so same-type sources keep their order and distinctBy keeps the first.
                SourceLinkNormalizer.defaultSourceTypes.indexOf(it.source.type)
            },
        )
        .map { src ->
            val urlStr = src.getMetadataWithKey("url")?.takeIf { it.isNotBlank() }
            SharedTrackRef(
                source = src.source.type.name,
                id = src.idAtSource,
                url = urlStr,
            )
        }
        .distinctBy { it.source to it.id }

    /** Key of a ref built from its source and trimmed id. */
    fun refKey(ref: SharedTrackRef): String = "${ref.source}:${ref.id.trim()}"

    /** Refs with a known [SourceType] and a non-blank id, paired with that type, in source-priority order. */
    fun pairRefsBySource(track: SharedTrack): List<Pair<SourceType, SharedTrackRef>> = track.refs.mapNotNull { ref ->
        val st = SourceLinkNormalizer.findSourceTypeByName(ref.source) ?: return@mapNotNull null
        if (ref.id.isBlank()) return@mapNotNull null
        st to ref
    }.sortedWith(
        compareBy {
            // A type known by name but absent from defaultSourceTypes gets -1 and sorts ahead of
            // all others.
            SourceLinkNormalizer.defaultSourceTypes.indexOf(it.first)
        },
    )

    /** Returns the Tangle [SharedTrackRef] when present. */
    fun findTangleRef(track: SharedTrack): SharedTrackRef? = track.refs.firstOrNull { it.source == "Tangle" && it.id.isNotBlank() }

    private fun artworkUrl(j: EntangledTrack): String? {
        val candidates = (sequenceOf(j.trackCover) + j.albums.asSequence().map { it.info.albumCover })
            .filterIsInstance<ImageItem.UrlItem>()
            .map { it.url.trim() }
        // The track cover is tried before album covers. Non-URL images and non-https URLs are
        // skipped.
        return candidates.firstOrNull { it.startsWith("https://") }
    }
}
