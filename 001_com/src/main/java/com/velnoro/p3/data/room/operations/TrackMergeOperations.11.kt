package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.daos.ImageDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.p3.logging.Logger2
import kotlinx.serialization.json.Json

class TrackMergeOperations(
    private val trackDao: TrackDao,
    private val imageDao: ImageDao,
    private val sourceTrackDao: SourceTrackDao
) {

    private suspend fun preserveInstanceCoversBeforeMerge(entangledTracks: List<EntangledTrack>) {
        entangledTracks.forEach { entangled ->
            val persistedCoverId = saveAlbumCover(entangled.trackCover)
            // Tracks without a usable cover leave their source row untouched.
            if (persistedCoverId != null) {
                sourceTrackDao.fillMissingTrackCoverImageId(entangled.trackId, persistedCoverId)
            }
        }
    }

    private suspend fun persistMergedTrackCover(
        trackId: Long,
        entangledTracks: List<EntangledTrack>,
        primaryTrackId: Long
    ) {
        // The primary track's cover wins even when others have one; otherwise the first non-null
        // cover in list order is used.
        val sourceCover = entangledTracks.firstOrNull { it.trackId == primaryTrackId }?.trackCover
            ?: entangledTracks.firstNotNullOfOrNull { it.trackCover }
        val persistedCoverId = saveAlbumCover(sourceCover) ?: return
        val entity = trackDao.getTrackById(trackId) ?: return
        // Skips the write when the track already points at this image.
        if (entity.coverImageId == persistedCoverId) return
        trackDao.updateTrack(entity.copy(coverImageId = persistedCoverId))
    }

    /**
     * A null cover, or a URL that is empty after trimming, yields null, so no image row is
     * created.
     */
    private suspend fun saveAlbumCover(cover: ImageItem?): Long? = when (cover) {
        null -> null
        is ImageItem.UrlItem -> cover.url.trim().takeIf { it.isNotEmpty() }?.let { imageDao.insertOrGetUrl(it) }
        is ImageItem.FileItem -> imageDao.insertImage(cover.toEntity())
    }

    private fun artistsJsonOf(entity: com.velnoro.p3.data.room.entities.SourceTrackEntity): String? = entity.artistsJson

    // Returns null when the stored JSON is not a list of strings.
    private fun decodeArtistNames(artistsJson: String): List<String>? {
        // Any decode failure becomes null rather than an empty list, so callers can tell bad JSON
        // from no artists.
        return runCatching { Json.decodeFromString<List<String>>(artistsJson) }
            .getOrNull()
    }

    /**
     * Trimming runs before distinct, so " A" and "A" collapse to one "A"; first-occurrence order
     * is kept.
     */
    private fun cleanArtistNames(artistNames: List<String>): List<String> = artistNames
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()

    private data class CoreMergeOutcome(
        val result: Either<Marker, EntangledTrack>,
        val affectedLinkedGroupIds: Set<Long>
    )

    companion object {
        private val logger: Logger2
            get() = Logger2.getInstance()
    }
}
