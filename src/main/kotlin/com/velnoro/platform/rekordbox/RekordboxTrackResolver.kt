package com.velnoro.platform.rekordbox

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackSource

/**
 * Resolves which Rekordbox source a track should be linked to:
 *
 * 1. **Rekordbox-local file** — the first existing file on a local or
 *    external drive source (checked in [SourceType] priority order) is
 *    linked through the Rekordbox file source, keyed by its path.
 * 2. **SoundCloud** — a track carrying a SoundCloud source whose Rekordbox
 *    streaming URI is reported as importable is linked through the
 *    Rekordbox SoundCloud source, keyed by that URI.
 *
 * Tracks matching neither yield no plan.
 */
internal class RekordboxTrackResolver(
    private val repository: SourceRepository,
    private val lookup: RekordboxSourceChecker,
    private val fileExists: suspend (String) -> Boolean = { com.velnoro.app.data.file.fileExists(it) },
) {

    /**
     * The local file plan wins whenever one exists. SoundCloud is only tried when no usable local
     * file was found.
     */
    suspend fun resolve(track: EntangledTrack): RekordboxCrossSourcePromotionPlan? =
        resolveRekordboxFile(track) ?: resolveSoundcloud(track)

    private suspend fun resolveRekordboxFile(track: EntangledTrack): RekordboxCrossSourcePromotionPlan? {
        // The local file is looked up before the Rekordbox file source is fetched, so tracks with
        // no existing local file never create that source.
        val local = findLocalSource(track) ?: return null
        val file = repository.getOrCreateRekordboxFile().getOrNull() ?: return null
        val path = local.idAtSource.ifBlank { return null }
        // Both separators are stripped, so POSIX and Windows paths both give a bare name, e.g.
        // "C:\Music\a.mp3" gives "a.mp3".
        val fileName = path.substringAfterLast('/').substringAfterLast('\\')

        return RekordboxCrossSourcePromotionPlan(
            folderPath = path,
            fileNameLong = fileName,
            companionSources = listOf(TrackSource(file, path)),
            isFileBacked = true,
        )
    }

    private suspend fun resolveSoundcloud(track: EntangledTrack): RekordboxCrossSourcePromotionPlan? {
        val remote = track.sources.firstOrNull {
            it.source is Source.Soundcloud && !it.idAtSource.isBlank()
        } ?: return null
        val canonical = remote.idAtSource ?: return null
        val uri = RekordboxStreamingUri.buildTrackUri(StreamingPlatform.SoundCloud, canonical) ?: return null
        val parsed = RekordboxStreamingUri.parse(uri) ?: return null

        // Only offered when the checker reports the URI as importable.
        val outcome = lookup.resolveStatuses(listOf(parsed))[uri]
        if (outcome !is ImportOutcome.Import) return null

        // The SoundCloud source is created only after an import is confirmed.
        val rekordboxSource = repository.getOrCreateRekordboxSoundcloud().getOrNull() ?: return null

        return RekordboxCrossSourcePromotionPlan(
            folderPath = uri,
            fileNameLong = uri,
            companionSources = listOf(TrackSource(rekordboxSource, uri)),
            isFileBacked = false,
        )
    }

    private suspend fun findLocalSource(track: EntangledTrack): TrackSource? {
        val localSources = track.sources.filter {
            // Existing Rekordbox file links are excluded, so a track is never promoted onto the
            // same source again.
            it.source is Source.File && it.source !is Source.File.RekordboxFile
        }
        val priority = listOf(
            SourceType.LocalFolder,
            SourceType.ExternalHarddrive,
            SourceType.USB,
            SourceType.CD,
        )
        // Type priority beats list order: a LocalFolder file wins over an earlier USB one. Source
        // types outside this list are never chosen.
        for (sourceType in priority) {
            for (candidate in localSources) {
                if (candidate.source.type != sourceType || candidate.idAtSource.isBlank()) continue
                if (fileExists(candidate.idAtSource)) return candidate
            }
        }
        return null
    }
}
