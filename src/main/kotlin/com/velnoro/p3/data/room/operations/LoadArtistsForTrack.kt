package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.TrackArtistDao
import com.velnoro.p3.data.room.entities.TrackArtistEntity

/** Loads the current track_artists rows for the entity's track. */
internal suspend fun loadArtistsForTrack(
    dao: TrackArtistDao,
    entity: TrackArtistEntity,
): List<TrackArtistEntity> = dao.getArtistsForTrack(entity.trackId)
