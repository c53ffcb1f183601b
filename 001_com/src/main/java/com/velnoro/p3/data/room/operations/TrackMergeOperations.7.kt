package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.room.daos.ArtistDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.ArtistEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.mappers.trackArtistEntities
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.domain.merge.normalizeText
import kotlin.time.Clock
import kotlinx.datetime.LocalDate

/**
 * Operations for merging and splitting tracks.
 */
internal class TrackMergeOperations(
    private val trackDao: TrackDao,
    private val artistDao: ArtistDao,
    private val trackArtistDao: TrackArtistDao,
    private val trackDeletionOps: TrackDeletionOperations,
    private val analytics: AnalyticsTracker,
    private val sourceTrackDao: SourceTrackDao,
    private val manualSplitStore: ManualSplitStore
) {
    companion object {
        val logger = LoggerFactory.default.newLogger<TrackMergeOperations>()
    }

    /**
     * Unmerges a merged track back into its separate source tracks.
     *
     * The non-Tangle source tracks are grouped by logical identity; when there are
     * 2+ such groups, unmerging creates a separate track for each group and moves
     * the group's sources to it. Tangle entries are moved to the first new track
     * and take over its metadata. The original track is deleted afterwards.
     *
     * When there are fewer than 2 logical groups, the operation fails.
     *
     * @param trackId The ID of the merged track to unmerge.
     * @return Right with Unit on success, Left with Marker if track not found,
     *   has no source tracks, has fewer than two logical groups, or on error.
     */
    suspend fun unmergeTrack(trackId: Long): Either<Marker, Unit> = try {
        // This is only an existence check, and the returned track is not used.
        getTrackById(trackId)
            ?: return Either.Left(Marker.instance)

        val sourceTracks = sourceTrackDao.getByParentTrackId(trackId)
        if (sourceTracks.isEmpty()) {
            return Either.Left(Marker.instance)
        }

        // Partition into Tangle entries and the other sources
        val (tangleSources, otherSources) = sourceTracks.partition {
            it.sourceType == SourceTypeEntity.Tangle
        }

        // Group non-Tangle sources by logical identity
        val logicalGroups = logicalSourceGroups(otherSources)

        // Nothing has been written yet, so a single group, or none at all, fails without side
        // effects.
        if (logicalGroups.size < 2) {
            return Either.Left(Marker.instance)
        }

        // Create a new track for each logical group; the first one also receives the Tangle entries
        var firstNewTrackId: Long? = null

        for (logicalGroup in logicalGroups) {
            val allSources = logicalGroup.allInstances
            val metadata = toUnmergedTrackMetadata(allSources)

            // A missing title becomes an empty string, and the normalized title is derived from
            // that same empty string.
            val newTrackEntity = TrackEntity(
                title = metadata.title ?: "",
                bpm = metadata.bpm,
                keyNote = metadata.keyNote,
                releaseDate = metadata.releaseDate,
                label = metadata.label,
                durationSeconds = metadata.durationSeconds,
                starRating = metadata.starRating,
                comments = metadata.comments,
                colorId = metadata.colorId,
                trackCoverImageId = allSources.firstNotNullOfOrNull { it.trackCoverImageId },
                normalizedTitle = normalizeText(metadata.title ?: ""),
            )
            val newTrackId = trackDao.insertTrack(newTrackEntity)

            // Only the first group's track is remembered, so which track receives the Tangle
            // entries depends on the order of `logicalGroups`.
            if (firstNewTrackId == null) {
                firstNewTrackId = newTrackId
            }

            // Insert artists for the new track
            if (metadata.artistNames.isNotEmpty()) {
                val artists = metadata.artistNames.map { ArtistEntity(it) }
                artistDao.insertAllArtists(artists)
                val trackArtists = trackArtistEntities(newTrackId, metadata.artistNames)
                trackArtistDao.insertAllTrackArtists(trackArtists)
            }

            // Reparent all source tracks in this logical group to the new track
            for (source in allSources) {
                sourceTrackDao.reparentSingle(source.id, newTrackId)
            }

            // Set BPM/key derived from reunited sources
            recomputeDerivedBpmKey(trackDao, sourceTrackDao, newTrackId)
        }

        // Move the Tangle entries to the first new track
        val targetTrackId = firstNewTrackId
        // By this point at least two groups were processed, so this is always set.
        if (targetTrackId != null) {
            // This is read after the loop so the BPM and key set by `recomputeDerivedBpmKey` are
            // what gets copied onto the Tangle entries.
            val target = trackDao.getTrackById(targetTrackId)
            for (tangleCue in tangleSources) {
                sourceTrackDao.reparentSingle(tangleCue.id, targetTrackId)

                // Copy the new track's metadata onto the Tangle entry
                if (target != null) {
                    // The copy keeps `parentTrackId = targetTrackId` because `tangleCue` is the
                    // snapshot read before reparenting. Updating without it would write the old
                    // parent id back.
                    sourceTrackDao.update(
                        tangleCue.copy(
                            parentTrackId = targetTrackId,
                            syncId = target.syncId,
                            title = target.title,
                            durationSeconds = target.durationSeconds,
                            bpm = target.bpm,
                            keyNote = target.keyNote,
                            releaseDate = target.releaseDate,
                            label = target.label,
                            starRating = target.starRating,
                            comments = target.comments,
                            colorId = target.colorId,
                            updatedAt = Clock.System.now()
                        )
                    )
                }
            }
        }

        // Delete the original track and its associated data
        trackDeletionOps.deleteTrackById(trackId)
        // The split is recorded as the list of source groups, each being the group's non-Tangle
        // sources.
        manualSplitStore.recordSplit(logicalGroups.map { it.allInstances })

        analytics.track("tracks.unmerged", emptyMap())

        return Either.Right(Unit)
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        // coroutine cancellation should propagate, not be swallowed
        throw e
    } catch (e: Exception) {
        // Any failure partway through is logged and reported as Left, like the not-found cases.
        logger.error("TrackMergeOperations", e) { "Failed to unmerge track: ${e.message}" }
        return Either.Left(Marker.instance)
    }

    private suspend fun getTrackById(trackId: Long): EntangledTrack? {
        val entity = trackDao.getTrackById(trackId) ?: return null
        return constructEntangledTrack(
            entity = entity,
            allTrackArtists = trackArtistDao.getAllTrackArtists()
        )
    }

    private fun toUnmergedTrackMetadata(sourceTracks: List<SourceTrackEntity>): UnmergedTrackMetadata {
        // The longest non-null title across the group wins, and on a tie the first one wins. For
        // example, "Song" and "Song (Extended Mix)" give "Song (Extended Mix)".
        val title = sourceTracks.mapNotNull { sourceMetadataTitle(it) }
            .maxByOrNull(String::length)
        // For scalar fields, the first source in group order that has a value wins, and later
        // sources are not consulted.
        val bpm = sourceTracks.firstNotNullOfOrNull { it.bpm }
        // Artist names from all sources are concatenated, and duplicates across sources are kept.
        val artists = sourceTracks.flatMap { it.artistNames }
        return UnmergedTrackMetadata(
            title = title,
            bpm = bpm,
            keyNote = sourceTracks.firstNotNullOfOrNull { it.keyNote },
            releaseDate = sourceTracks.firstNotNullOfOrNull { it.releaseDate },
            label = sourceTracks.firstNotNullOfOrNull { it.label },
            durationSeconds = sourceTracks.firstNotNullOfOrNull { it.durationSeconds },
            starRating = sourceTracks.firstNotNullOfOrNull { it.starRating },
            comments = sourceTracks.firstNotNullOfOrNull { it.comments },
            colorId = sourceTracks.firstNotNullOfOrNull { it.colorId },
            artistNames = artists,
        )
    }

}

private data class UnmergedTrackMetadata(
    val title: String?,
    val bpm: Float?,
    val keyNote: String?,
    val releaseDate: LocalDate?,
    val label: String?,
    val durationSeconds: Int?,
    val starRating: Int?,
    val comments: String?,
    val colorId: Int?,
    val artistNames: List<String>,
)
