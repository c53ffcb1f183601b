package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.SyncPayloadEncoder

/**
 * Hands the key to SyncPayloadEncoder.encodePayload with the fixed kind "playlist_position".
 */
internal fun tombstonePlaylistPositionKey(key: String): String =
    SyncPayloadEncoder.encodePayload("playlist_position", key)
