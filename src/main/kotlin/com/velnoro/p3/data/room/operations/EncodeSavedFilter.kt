/*
 * Converts a saved filter entity to its sync payload and encodes that payload as JSON.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.filtering.SavedFilterEntity
import kotlinx.serialization.encodeToString

internal suspend fun CollectionSyncCaptureOperations.encodeSavedFilter(
    filter: SavedFilterEntity,
): String = json.encodeToString(filter.toPayload())
