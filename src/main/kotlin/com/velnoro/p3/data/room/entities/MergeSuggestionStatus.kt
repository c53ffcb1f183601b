package com.velnoro.p3.data.room.entities

/**
 * Review state of a merge suggestion (`status` column, stored by name).
 */
enum class MergeSuggestionStatus {
    PENDING,
    DISMISSED,
    TEMPORARILY_DISMISSED,
    MERGED,
}
