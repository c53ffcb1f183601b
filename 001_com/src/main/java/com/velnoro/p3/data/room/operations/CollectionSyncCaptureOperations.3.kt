package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.daos.TrackGenreDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.TrackAlbumEntity

class CollectionSyncCaptureOperations internal constructor(
    private val trackDao: TrackDao,
    private val sourceTrackDao: SourceTrackDao,
    private val trackArtistDao: TrackArtistDao,
    private val trackGenreDao: TrackGenreDao,
) {
    // Keyed by the parent track; a source track whose parent is absent has no key.
    suspend fun capturedKeyOf(entity: SourceTrackEntity): String? {
        val parent = trackById(entity.parentTrackId) ?: return null
        return portableSourceTrackKey(entity, parent)
    }

    // Re-captures one track together with its whole related graph.
    suspend fun recordTrackWithTangleSource(trackId: Long, deleted: Boolean = false) {
        capturing { recordTrackGraph(trackId, deleted) }
    }

    /** Records a track plus its whole child graph. Suspending: also records
     *  its cover image. */
    suspend fun recordTrackGraph(trackId: Long, deleted: Boolean = false, editedAtMs: Long? = null) {
        capturing {
            // A track id with no row returns early, so none of its children are recorded either.
            val entity = trackById(trackId) ?: return@capturing
            // Only the track receives editedAtMs; every child record gets just the shared deleted
            // flag.
            recordTrack(entity, deleted, editedAtMs)
            sourceTrackDao.getByParentTrackId(trackId).forEach { recordSourceTrack(it, deleted) }
            trackArtistDao.getArtistsForTrack(trackId).forEach { recordTrackArtist(it, deleted) }
            trackGenreDao.getGenresForTrack(trackId).forEach { recordTrackGenre(it, deleted) }
            trackDao.getAlbumsForTrack(trackId).forEach {
                // The album is recorded before its link row, which is rebuilt from the two ids.
                recordAlbum(it.albumId, deleted)
                recordTrackAlbum(TrackAlbumEntity(trackId = trackId, albumId = it.albumId), deleted)
            }
            // A track with no cover image skips the image record.
            entity.coverImageId?.let { recordImage(it, deleted) }
        }
    }
}
