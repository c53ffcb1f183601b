package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.TrackGenreSyncPayload
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.p3.data.room.entities.TrackGenreEntity
import kotlinx.serialization.json.Json

/** Encodes the [TrackGenreSyncPayload] for a track_genre record. */
internal fun encodeTrackGenrePayload(
    json: Json,
    track: TrackEntity,
    normName: String,
    entity: TrackGenreEntity,
): String =
    json.encodeToString(
        TrackGenreSyncPayload.serializer(),
        TrackGenreSyncPayload(
            trackSyncId = track.syncId,
            genreNormName = normName,
            displayName = entity.genreName,
        ),
    )
