/*
 * Room data-access interface for the source_instances table and the helper that gives each
 * instance a sync key before it is stored. Reads come as one-shot suspend queries or as Flows.
 * Backup code reads through paged or rowid-based queries. The insert wrapper derives a sync key
 * from the entity's type, root path and name before writing. Changing an instance's type runs in
 * one transaction that re-types the instance's dependent rows in six tables before the instance
 * row itself is updated.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Delete
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction
import androidx.room3.Update
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow
import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.data.sync.Fnv1aHasher

@Dao
interface SourceInstanceDao {

    @Query("SELECT * FROM source_instances WHERE id = :id")
    suspend fun getById(id: Long): SourceInstanceEntity?

    @Query("SELECT * FROM source_instances WHERE sync_key = :syncKey LIMIT 1")
    suspend fun getBySyncKey(syncKey: String): SourceInstanceEntity?

    @Query("SELECT * FROM source_instances WHERE id = :id")
    fun observeById(id: Long): Flow<SourceInstanceEntity?>

    @Query("SELECT * FROM source_instances WHERE type = :type")
    suspend fun getByType(type: SourceTypeEntity): List<SourceInstanceEntity>

    @Query("SELECT * FROM source_instances WHERE type = :type")
    fun observeByType(type: SourceTypeEntity): Flow<List<SourceInstanceEntity>>

    @Query("SELECT * FROM source_instances")
    suspend fun getAll(): List<SourceInstanceEntity>

    /**
     * Yields true when any of the listed tables has a row with this source_id. source_default_tags
     * also counts a match on tag_source_id. The SQL result (0 or 1) maps to the Boolean.
     */
    @Query(
        """
        SELECT EXISTS(SELECT 1 FROM source_tracks WHERE source_id = :id)
            OR EXISTS(SELECT 1 FROM tags WHERE source_id = :id)
            OR EXISTS(SELECT 1 FROM library_folders WHERE source_id = :id)
            OR EXISTS(SELECT 1 FROM album_sources WHERE source_id = :id)
            OR EXISTS(SELECT 1 FROM snapshots WHERE source_id = :id)
            OR EXISTS(SELECT 1 FROM source_default_tags WHERE source_id = :id OR tag_source_id = :id)
            OR EXISTS(SELECT 1 FROM source_track_tags WHERE source_id = :id)
            OR EXISTS(SELECT 1 FROM source_track_playlist_positions WHERE source_id = :id)
            OR EXISTS(SELECT 1 FROM entity_metadata WHERE source_id = :id)
            OR EXISTS(SELECT 1 FROM visibility_overrides WHERE source_id = :id)
    """
    )
    suspend fun hasLibraryRows(id: Long): Boolean

    /** Pages through all instances in id order for collection backup. */
    @Query("SELECT * FROM source_instances ORDER BY id ASC LIMIT :limit OFFSET :offset")
    suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SourceInstanceEntity>

    /**
     * No ORDER BY, so rows come back in whatever order SQLite returns them. Row ids that match
     * nothing simply add no rows.
     */
    @Query("SELECT * FROM source_instances WHERE rowid IN (:rowIds)")
    suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SourceInstanceEntity>

    @Query("SELECT COUNT(*) FROM source_instances")
    suspend fun countAll(): Long

    @Query("SELECT * FROM source_instances")
    fun observeAll(): Flow<List<SourceInstanceEntity>>

    /**
     * Writes the entity as given, with no sync key derivation. Under ABORT, a constraint conflict
     * makes the insert throw instead of replacing the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertRaw(instance: SourceInstanceEntity): Long

    /**
     * Fills in a sync key when the entity's key is blank, then inserts. It returns the row id that
     * Room reports for the new row.
     */
    @Transaction
    suspend fun insert(instance: SourceInstanceEntity): Long =
        insertRaw(instance.withDerivedSyncKey())

    @Update
    suspend fun update(instance: SourceInstanceEntity)

    /**
     * updatedAt is nullable, so a null argument stores NULL in updated_at.
     */
    @Query("UPDATE source_instances SET status = :status, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateStatusAndDate(id: Long, status: SourceStatusEntity, updatedAt: Instant?)

    @Query("UPDATE source_instances SET last_successful_sync_at = :completedAt WHERE id = :id")
    suspend fun markLastSuccessfulSync(id: Long, completedAt: Instant)

    @Query("UPDATE source_instances SET pending_changes = :pendingChanges WHERE id = :id")
    suspend fun setPendingChanges(id: Long, pendingChanges: Int)

    @Delete
    suspend fun delete(instance: SourceInstanceEntity)

    @Query("DELETE FROM source_instances WHERE id = :id")
    suspend fun deleteById(id: Long)

    /**
     * All steps share one transaction, so a failure in any delete or update rolls back the whole
     * type change. For each dependent table, rows of this instance that already carry newType are
     * deleted first, and the remaining rows are then set to newType. Example: instance 7 changes
     * from A to B and has source_tracks rows of type A and type B. The B rows are removed and the
     * A rows become B, so only the former A rows remain.
     */
    @Transaction
    suspend fun updateSourceInstanceAndType(instance: SourceInstanceEntity, oldType: SourceTypeEntity) {
        val newType = instance.type

        // When the type is unchanged, only the instance row is updated and the dependent tables
        // are left alone.
        if (oldType != newType) {
            deleteTrackSourcesForInstanceWithType(instance.id, newType)
            updateTrackSourcesTypeForInstance(instance.id, newType)

            deleteTagsForInstanceWithType(instance.id, newType)
            updateTagsTypeForInstance(instance.id, newType)

            deleteTrackTagsForInstanceWithType(instance.id, newType)
            updateTrackTagsTypeForInstance(instance.id, newType)

            deleteTrackPlaylistPositionsForInstanceWithType(instance.id, newType)
            updateTrackPlaylistPositionsTypeForInstance(instance.id, newType)

            deleteAlbumSourcesForInstanceWithType(instance.id, newType)
            updateAlbumSourcesTypeForInstance(instance.id, newType)

            deleteTagUsageStatsForInstanceWithType(instance.id, newType)
            updateTagUsageStatsTypeForInstance(instance.id, newType)
        }

        // Runs after the dependent tables are re-typed, inside the same transaction.
        update(instance)
    }

    @Query("DELETE FROM source_tracks WHERE source_id = :id AND source_type = :newType")
    suspend fun deleteTrackSourcesForInstanceWithType(id: Long, newType: SourceTypeEntity)

    @Query("UPDATE source_tracks SET source_type = :newType WHERE source_id = :id")
    suspend fun updateTrackSourcesTypeForInstance(id: Long, newType: SourceTypeEntity)

    @Query("DELETE FROM tags WHERE source_id = :id AND tag_source = :newType")
    suspend fun deleteTagsForInstanceWithType(id: Long, newType: SourceTypeEntity)

    @Query("UPDATE tags SET tag_source = :newType WHERE source_id = :id")
    suspend fun updateTagsTypeForInstance(id: Long, newType: SourceTypeEntity)

    @Query("DELETE FROM source_track_tags WHERE source_id = :id AND tag_source = :newType")
    suspend fun deleteTrackTagsForInstanceWithType(id: Long, newType: SourceTypeEntity)

    @Query("UPDATE source_track_tags SET tag_source = :newType WHERE source_id = :id")
    suspend fun updateTrackTagsTypeForInstance(id: Long, newType: SourceTypeEntity)

    @Query("DELETE FROM source_track_playlist_positions WHERE source_id = :id AND tag_source = :newType")
    suspend fun deleteTrackPlaylistPositionsForInstanceWithType(id: Long, newType: SourceTypeEntity)

    @Query("UPDATE source_track_playlist_positions SET tag_source = :newType WHERE source_id = :id")
    suspend fun updateTrackPlaylistPositionsTypeForInstance(id: Long, newType: SourceTypeEntity)

    @Query("DELETE FROM album_sources WHERE source_id = :id AND album_source = :newType")
    suspend fun deleteAlbumSourcesForInstanceWithType(id: Long, newType: SourceTypeEntity)

    @Query("UPDATE album_sources SET album_source = :newType WHERE source_id = :id")
    suspend fun updateAlbumSourcesTypeForInstance(id: Long, newType: SourceTypeEntity)

    @Query("DELETE FROM tag_usage_stats WHERE source_id = :id AND tag_source = :newType")
    suspend fun deleteTagUsageStatsForInstanceWithType(id: Long, newType: SourceTypeEntity)

    @Query("UPDATE tag_usage_stats SET tag_source = :newType WHERE source_id = :id")
    suspend fun updateTagUsageStatsTypeForInstance(id: Long, newType: SourceTypeEntity)

    /**
     * Matches type and status as stored text. Rows whose type is not in the list, and rows already
     * marked Disabled, keep their current status.
     */
    @Query("""
        UPDATE source_instances 
        SET status = 'Unauthorised' 
        WHERE type IN ('Spotify', 'Tidal', 'YouTube', 'Soundcloud', 'Discogs', 'Bandcamp', 'Rekordbox')
          AND status != 'Disabled'
    """)
    suspend fun markExternalSourcesUnauthorised()

}

/**
 * A non-blank sync key is returned unchanged, so calling this again on its own result changes
 * nothing. The Tangle type always gets the same fixed key. For any other type, the key is built
 * from the type name and a hash of an identity string. The identity is the trimmed root path if
 * that is non-blank, else the trimmed name. Example: rootPath " /music " gives "/music". If both
 * are null or blank, the identity is type name, name and root path joined by "|". For example, a
 * null name and a rootPath of "" give the type name followed by "||".
 */
fun SourceInstanceEntity.withDerivedSyncKey(): SourceInstanceEntity {
    if (this.syncKey.isNotBlank()) return this
    if (this.type == SourceTypeEntity.Tangle) {
        return this.copy(syncKey = "Tangle")
    }
    // Prefer the root path, then the name; fall back to a composite of type, name and root path.
    val identity = listOf(this.rootPath, this.name)
        .firstOrNull { !it.isNullOrBlank() }
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: listOf(this.type.name, this.name.orEmpty(), this.rootPath.orEmpty()).joinToString("|")
    // Equal type names and identity strings always produce the same key, since the hash is
    // computed from the identity alone.
    return this.copy(syncKey = SyncKeys.buildSourceInstanceKey(this.type.name, Fnv1aHasher.hash(identity)))
}
