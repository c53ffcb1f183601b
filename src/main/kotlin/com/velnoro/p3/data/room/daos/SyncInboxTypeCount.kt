/*
 * Pairs an entity type string with a Long count.
 */
package com.velnoro.p3.data.room.daos

data class SyncInboxTypeCount(
    val entityType: String,
    val count: Long,
)
