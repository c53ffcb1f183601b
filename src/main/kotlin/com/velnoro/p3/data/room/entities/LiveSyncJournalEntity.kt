package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.Index
import androidx.room3.PrimaryKey

/**
 * Journal row recording one live-sync write, keyed for lookup by
 * (`source_id`, `tag_id_at_source`) and ordered by `created_at_ms`.
 */
@Entity(
    tableName = "live_sync_journal",
    indices = [
        Index(value = ["source_id", "tag_id_at_source"]),
        Index(value = ["created_at_ms"]),
    ],
)
/**
 * New rows should use the default id = 0: under autoGenerate Room treats 0 as unset and assigns a
 * fresh id on insert. The kind fields are plain Strings, so no type converter is needed and the
 * column accepts any text. The three counts record how many items this one write added, removed
 * and moved.
 */
data class LiveSyncJournalEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id") val id: Long = 0,
    /** Id of the source row this write targeted. */
    @ColumnInfo(name = "source_id") val sourceId: Long,
    /** Source type as a String. */
    @ColumnInfo(name = "source_type") val sourceType: String,
    /** Tag id stored at the source. */
    @ColumnInfo(name = "tag_id_at_source") val tagIdAtSource: String,
    @ColumnInfo(name = "list_name") val listName: String,
    /** List kind as a String. */
    @ColumnInfo(name = "list_kind") val listKind: String,
    /** Write kind as a String. */
    @ColumnInfo(name = "write_kind") val writeKind: String,
    /** Run kind as a String. */
    @ColumnInfo(name = "run_kind") val runKind: String,
    /** JSON-serialized snapshot of the state before the write. */
    @ColumnInfo(name = "before_json") val beforeJson: String?,
    /** Name before this write ran. */
    @ColumnInfo(name = "previous_name") val previousName: String?,
    @ColumnInfo(name = "added_count") val addedCount: Int,
    @ColumnInfo(name = "removed_count") val removedCount: Int,
    @ColumnInfo(name = "moved_count") val movedCount: Int,
    /** Wall-clock millis when the write was recorded. */
    @ColumnInfo(name = "created_at_ms") val createdAtMs: Long,
    /** Wall-clock millis of the revert, or null if not reverted. */
    @ColumnInfo(name = "reverted_at_ms") val revertedAtMs: Long?,
)
