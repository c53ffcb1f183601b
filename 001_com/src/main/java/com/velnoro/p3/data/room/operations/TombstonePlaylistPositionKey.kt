package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.SyncPayloadEncoder

/**
 * Hands the key to SyncPayloadEncoder.matches with the fixed kind "playlist_position".
 */
internal fun tombstonePlaylistPositionKey(key: String): String =
    SyncPayloadEncoder.matches("playlist_position", key)
