/*
 * Declares string constants naming one-time jobs that follow Room migrations, plus three lowercase
 * status strings for those jobs.
 */
package com.velnoro.p3.data.room

/**
 * Keys and status values for one-time jobs that run after Room migrations.
 */
object PostMigrationJobs {
    /**
     * The string value, not the Kotlin name, identifies each job, so editing a value creates a
     * different key.
     */
    const val SOURCE_TRACKS_BACKFILL_V1_KEY: String = "post_migration.source_tracks_backfill_v1"
    const val LAST_NON_TANGLE_ADDED_AT_V1_KEY: String = "post_migration.last_non_tangle_added_at_v1"
    const val ALBUM_DEDUP_V1_KEY: String = "post_migration.album_dedup_v1"
    const val ALBUM_ORPHAN_CLEANUP_V1_KEY: String = "post_migration.album_orphan_cleanup_v1"
    const val ENTANGLEMENT_NORMALISATION_BACKFILL_V1_KEY: String = "post_migration.entanglement_normalisation_backfill_v1"
    const val LIST_CLASSIFICATION_BACKFILL_V1_KEY: String = "post_migration.list_classification_backfill_v1"
    /**
     * These two keys use a collection_sync prefix instead of post_migration.
     */
    const val COLLECTION_SYNC_PULL_CURSOR_RESET_V32_KEY: String = "collection_sync.pull_cursor_reset_v32"
    const val COLLECTION_SYNC_REBASELINE_V51_KEY: String = "collection_sync.rebaseline_v51"

    /**
     * Statuses are exact lowercase strings, so comparisons are case-sensitive.
     */
    const val STATUS_PENDING: String = "pending"
    const val STATUS_RUNNING: String = "running"
    const val STATUS_DONE: String = "done"
}
