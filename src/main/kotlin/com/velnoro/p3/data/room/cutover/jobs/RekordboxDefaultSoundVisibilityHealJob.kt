/*
 * Rebuilds visibility updates for tracks held by Rekordbox sources, as a post-cutover job. For
 * each Rekordbox source instance it walks that instance's source rows and loads the parent track's
 * title, artist names and first album name. It also gathers the rows other providers hold for the
 * same parent track. RekordboxSampleFilter.sourcesForTrack turns each set into updates, which are
 * collected across all instances and applied in one repository call.
 */
package com.velnoro.p3.data.room.cutover.jobs

import com.velnoro.p3.data.room.cutover.PostCutoverJob
import com.velnoro.p3.data.room.daos.AlbumDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackAlbumDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.rekordbox.RekordboxSampleFilter

/**
 * Recomputes the visibility of Rekordbox tracks from their title, artists, album and
 * the other providers that also hold the same track, and applies the resulting
 * updates via [TrackRepository.applyVisibilityUpdates].
 */
class RekordboxDefaultSoundVisibilityHealJob(
    private val sourceInstanceDao: SourceInstanceDao,
    private val sourceTrackDao: SourceTrackDao,
    private val trackDao: TrackDao,
    private val trackArtistDao: TrackArtistDao,
    private val trackAlbumDao: TrackAlbumDao,
    private val albumDao: AlbumDao,
    private val tangleRepository: TrackRepository,
) : PostCutoverJob {

    override val key: String = KEY
    override val label: String = "Updating Rekordbox visibility…"

    override suspend fun run() {
        val rekordboxInstances = sourceInstanceDao.getByType(SourceTypeEntity.Rekordbox)
        // With no Rekordbox instance the job ends here, before any per-track query or repository
        // call.
        if (rekordboxInstances.isEmpty()) return

        val updates = mutableListOf<PendingSourceVisibilityUpdate>()

        for (instance in rekordboxInstances) {
            val sourceTracks = sourceTrackDao.getBySourceId(instance.id)
            for (sourceTrack in sourceTracks) {
                // Rows fetched for a Rekordbox instance can still be skipped if their own type is
                // not Rekordbox.
                if (sourceTrack.sourceType != SourceTypeEntity.Rekordbox) continue
                // A source row whose parent track cannot be loaded is skipped and adds no update.
                val track = trackDao.getTrackById(sourceTrack.parentTrackId) ?: continue
                val artists = trackArtistDao.getArtistsForTrack(track.trackId).map { it.artistName }
                // Only the first album id is used; with no album link, both albumId and albumName
                // are null.
                val albumId = trackAlbumDao.getAlbumIdsForTrack(track.trackId).firstOrNull()
                val albumName = albumId?.let { albumDao.getAlbumById(it)?.name }

                // Only non-Rekordbox rows of the same parent track are kept, each passed as a
                // triple of domain source type, sourceId and idAtSource.
                val corroborating = sourceTrackDao
                    .getByParentTrackId(sourceTrack.parentTrackId)
                    .filter { it.sourceType != SourceTypeEntity.Rekordbox }
                    .map { Triple(it.sourceType.toDomain(), it.sourceId, it.idAtSource) }

                val delta = RekordboxSampleFilter.sourcesForTrack(
                    sourceId = instance.id,
                    idAtSource = sourceTrack.idAtSource,
                    title = track.title,
                    artists = artists,
                    album = albumName,
                    existing = corroborating,
                )
                // The filter may return zero or several updates per source row, so the total is
                // not one per track.
                updates.addAll(delta)
            }
        }

        // An empty list skips the repository call and the log line.
        if (updates.isEmpty()) return
        tangleRepository.applyVisibilityUpdates(updates)
        logger.i(TAG) {
            "Applied Rekordbox default-sound visibility to ${updates.size} source instance(s)"
        }
    }

    companion object {
        const val KEY = "rekordbox_default_sound_visibility_heal_v1"
        private const val TAG = "RekordboxDefaultSoundHealJob"

        private val logger: Logger2
            get() = Logger2.getInstance()
    }
}
