package com.velnoro.p3.data.room.entities

/**
 * State of a track-to-list membership or playlist position row (`status` column, stored by name).
 */
enum class CrossRefStatus {
    ACTIVE,
    PENDING_ADDITION,
    PENDING_REMOVAL,
    SYNCED_UNAVAILABLE,
}
