package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Clock

/**
 * Ensures a [SourceTrackEntity] row exists for a Tangle-resident track.
 *
 * ## Keys
 *
 * - Live row: `(Tangle, SYNTHETIC_TANGLE_SOURCE_ID, TrackEntity.syncId)`
 * - Legacy row: `(Tangle, SYNTHETIC_TANGLE_SOURCE_ID, trackId.toString())`
 *
 * ## Legacy migration
 *
 * If only a legacy `sourceTrackIdAtSource = trackId.toString()` row exists, it is
 * updated in place to set `sourceTrackIdAtSource = trackEntity.syncId`, preserving
 * row identity.
 */
internal class TangleSourceTrackEnsurer(
    private val sourceTrackDao: SourceTrackDao,
    private val trackDao: TrackDao,
) {
    /**
     * Returns the SourceTrack row for the given Tangle [trackId], creating it if needed.
     *
     * Returns `null` if [trackId] does not exist.
     */
    suspend fun ensureTangleSourceTrack(trackId: Long): SourceTrackEntity? {
        // An unknown track returns null before any source row is read or written.
        val trackEntity = trackDao.getTrackById(trackId) ?: return null

        val liveIdAtSource = trackEntity.syncId
        // Legacy rows used the numeric track id as text, so trackId 42 gives "42".
        val legacyIdAtSource = trackId.toString()

        // Fast path: live row already exists.
        sourceTrackDao
            .getBySourceAndIdAtSource(SourceTypeEntity.Tangle, SYNTHETIC_TANGLE_SOURCE_ID, liveIdAtSource)
            ?.let { return it }

        // Legacy migration: if a legacy row exists, update it to the live key.
        val legacy = sourceTrackDao.getBySourceAndIdAtSource(
            SourceTypeEntity.Tangle,
            SYNTHETIC_TANGLE_SOURCE_ID,
            legacyIdAtSource,
        )
        if (legacy != null) {
            // copy keeps the row's primary key, parentTrackId and createdAt. Only the
            // key and the track metadata are refreshed, and updatedAt moves to now.
            val migrated = legacy.copy(
                idAtSource = liveIdAtSource,
                title = trackEntity.title,
                durationSeconds = trackEntity.durationSeconds,
                bpm = trackEntity.bpm,
                keyNote = trackEntity.keyNote,
                releaseDate = trackEntity.releaseDate,
                label = trackEntity.label,
                starRating = trackEntity.starRating,
                comments = trackEntity.comments,
                colorId = trackEntity.colorId,
                updatedAt = Clock.System.now(),
            )
            sourceTrackDao.update(migrated)
            // This returns the in-memory copy instead of re-reading the updated row.
            return migrated
        }

        // Insert new row under the synthetic Tangle source.
        val now = Clock.System.now()
        val entity = SourceTrackEntity(
            parentTrackId = trackEntity.trackId,
            sourceType = SourceTypeEntity.Tangle,
            sourceId = SYNTHETIC_TANGLE_SOURCE_ID,
            idAtSource = liveIdAtSource,
            title = trackEntity.title,
            artistsJson = null, albumName = null,
            durationSeconds = trackEntity.durationSeconds,
            bpm = trackEntity.bpm,
            keyNote = trackEntity.keyNote,
            releaseDate = trackEntity.releaseDate,
            label = trackEntity.label,
            starRating = trackEntity.starRating,
            comments = trackEntity.comments,
            colorId = trackEntity.colorId,
            createdAt = now,
            updatedAt = now,
        )

        val insertedId = sourceTrackDao.insert(entity)
        // A non-positive id means no row was inserted. The live-key lookup then returns whatever
        // row holds that key, or null.
        if (insertedId <= 0L) {
            // Insert did not produce a row id. Re-read by live key.
            return sourceTrackDao.getBySourceAndIdAtSource(
                SourceTypeEntity.Tangle,
                SYNTHETIC_TANGLE_SOURCE_ID,
                liveIdAtSource,
            )
        }

        // The row is re-read so the returned entity carries its generated id.
        return sourceTrackDao.getById(insertedId)
    }
}
