package com.velnoro.p3.data.room.operations

import com.velnoro.data.sync.SyncPayloadEncoder
import com.velnoro.p3.api.sync.CollectionEntityKey

/** Builds the payload string for a removed [CollectionEntityKey]. */
internal fun goneEntityKey(gone: CollectionEntityKey): String =
    SyncPayloadEncoder.encodePayload(gone.entityType, gone.entityKey)
