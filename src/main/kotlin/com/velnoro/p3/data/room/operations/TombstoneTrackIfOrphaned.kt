package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.SyncPayloadEncoder

/**
 * Hands trackSyncId to SyncPayloadEncoder.encodePayload with the fixed kind "track".
 */
internal fun tombstoneTrackIfOrphaned(trackSyncId: String): String =
    SyncPayloadEncoder.encodePayload("track", trackSyncId)
