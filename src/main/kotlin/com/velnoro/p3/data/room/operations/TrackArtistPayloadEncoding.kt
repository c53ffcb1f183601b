package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.TrackArtistSyncPayload
import com.velnoro.p3.data.room.entities.TrackArtistEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlinx.serialization.json.Json

/** Encodes the [TrackArtistSyncPayload] for a track_artist record. */
internal fun encodeTrackArtistPayload(
    json: Json,
    track: TrackEntity,
    normName: String,
    entity: TrackArtistEntity,
    position: Int,
): String =
    json.encodeToString(
        TrackArtistSyncPayload.serializer(),
        TrackArtistSyncPayload(
            trackSyncId = track.syncId,
            artistNormName = normName,
            displayName = entity.artistName,
            position = position,
        ),
    )
