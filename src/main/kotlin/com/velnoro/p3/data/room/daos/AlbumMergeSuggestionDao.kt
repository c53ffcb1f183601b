/*
 * Stores merge suggestions that pair two albums with a score and a status, and reads them back
 * highest score first. Pair lookups compare album ids in the given order only, so (a, b) and (b,
 * a) are separate pairs, while the per-album read and delete check both slots.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import com.velnoro.p3.data.room.entities.AlbumMergeSuggestionEntity
import com.velnoro.p3.data.room.entities.MergeSuggestionStatus

@Dao
interface AlbumMergeSuggestionDao {

    /**
     * A row that conflicts with a stored one is skipped, so the existing status is kept, and the
     * returned row id is then -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(entity: AlbumMergeSuggestionEntity): Long

    @Query("SELECT * FROM album_merge_suggestions WHERE status = 'PENDING' ORDER BY score DESC")
    suspend fun getPending(): List<AlbumMergeSuggestionEntity>

    @Query("SELECT * FROM album_merge_suggestions WHERE status = :status ORDER BY score DESC")
    suspend fun getByStatus(status: MergeSuggestionStatus): List<AlbumMergeSuggestionEntity>

    @Query(
        "SELECT * FROM album_merge_suggestions " +
            "WHERE (album_id_a = :albumId OR album_id_b = :albumId) AND status = 'PENDING' " +
            "ORDER BY score DESC"
    )
    suspend fun getPendingForAlbum(albumId: Long): List<AlbumMergeSuggestionEntity>

    @Query(
        "UPDATE album_merge_suggestions SET status = :status, updated_at = :updatedAt WHERE id = :id"
    )
    suspend fun updateStatus(id: Long, status: MergeSuggestionStatus, updatedAt: Long)

    /**
     * A count above zero means the ordered pair is stored, whatever its status.
     */
    @Query("SELECT COUNT(*) FROM album_merge_suggestions WHERE album_id_a = :albumIdA AND album_id_b = :albumIdB")
    suspend fun existsPair(albumIdA: Long, albumIdB: Long): Int

    @Query(
        "SELECT COUNT(*) FROM album_merge_suggestions " +
            "WHERE album_id_a = :albumIdA AND album_id_b = :albumIdB AND status = 'DISMISSED'"
    )
    /**
     * Counts only DISMISSED rows, so a rejected pair can be told apart from a pending one.
     */
    suspend fun isDismissed(albumIdA: Long, albumIdB: Long): Int

    @Query("DELETE FROM album_merge_suggestions WHERE album_id_a = :albumId OR album_id_b = :albumId")
    suspend fun deleteForAlbum(albumId: Long)

    @Query("SELECT COUNT(*) FROM album_merge_suggestions WHERE status = 'PENDING'")
    suspend fun countPending(): Int
}
