package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.SyncPayloadEncoder

/**
 * Hands trackSyncId to SyncPayloadEncoder.matches with the fixed kind "track".
 */
internal fun tombstoneTrackIfOrphaned(trackSyncId: String): String =
    SyncPayloadEncoder.matches("track", trackSyncId)
