package com.velnoro.p3.data.room.entities

/**
 * Local state of a tag row (`tags.status`, stored by name).
 */
enum class TagStatus {
    ACTIVE,
    PENDING_CREATION,
    PENDING_DELETION,
    PENDING_RENAME,
}
