package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.djlibrary.domain.core.RekordboxValue
import com.velnoro.djlibrary.domain.core.ValueSelector

/**
 * Recomputes the Parent Track's derived BPM and key notation from its attached
 * Source Tracks using domain-owned value-selection rules.
 */
suspend fun recomputeDerivedBpmKey(
    trackDao: TrackDao,
    sourceTrackDao: SourceTrackDao,
    trackId: Long,
) {
    // A missing parent track makes this a no-op.
    val parent = trackDao.getTrackById(trackId) ?: return
    val rekordboxValues = sourceTrackDao.getByParentTrackId(trackId).toRekordboxValueInputs()
    // The parent's current values go to the selectors alongside the source values.
    val newBpm = ValueSelector.firstBpm(rekordboxValues, parent.bpm)
    val newKey = ValueSelector.firstKey(rekordboxValues, parent.keyNote)

    // Writes only when a value changed, avoiding needless updates.
    if (newBpm != parent.bpm || newKey != parent.keyNote) {
        trackDao.updateTrack(parent.copy(bpm = newBpm, keyNote = newKey))
    }
}

/**
 * Converts Source Track entities into the pure-domain metadata shape used by
 * value-selection rules.
 */
fun List<SourceTrackEntity>.toRekordboxValueInputs(): List<RekordboxValue> =
    map {
        // Arguments are positional, so this order must match the RekordboxValue constructor.
        RekordboxValue(
            it.sourceType.toDomain(),
            it.sourceId,
            it.idAtSource,
            it.bpm,
            it.keyNote,
        )
    }
