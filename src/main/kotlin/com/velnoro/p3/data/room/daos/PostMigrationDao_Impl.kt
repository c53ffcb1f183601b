/*
 * Runs the SQL that finds albums sharing one source identity and merges them, backfills derived
 * columns on tracks, track artists and tags, and clears sync state. Each query method prepares its
 * statement on a connection lent by performSuspending, binds arguments in placeholder order, steps
 * it and closes it in a finally block. Reads run read-only outside a transaction; writes run
 * inside one. The batch readers return up to a limit of rows whose derived columns are still
 * unset, and the matching update methods fill those columns, so alternating read and update rounds
 * shrink the backlog. The merge, repoint, wipe and chunk methods run the interface's own default
 * bodies inside a single transaction.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.daos.PostMigrationDao.DuplicateAlbumGroup
import com.velnoro.p3.data.room.daos.PostMigrationDao.LegacyTagClassificationRow
import com.velnoro.p3.data.room.daos.PostMigrationDao.TrackArtistKeyRow
import com.velnoro.p3.data.room.daos.PostMigrationDao.TrackTitleRow
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.reflect.KClass

@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class PostMigrationDao_Impl(
  __db: RoomDatabase,
) : PostMigrationDao {
  /**
   * Database whose connections every method borrows through performSuspending or
   * performInTransactionSuspending; it is assigned once in init.
   */
  internal val __db: RoomDatabase

  /**
   * Used only by the tag classification reader and updater, to turn tag_source text into
   * SourceTypeEntity and back.
   */
  internal val __converters: Converters = Converters()

  init {
    this.__db = __db
  }

  /**
   * Groups album_sources rows by (album_source, album_id_at_source, source_id) and keeps only the
   * groups that point at more than one distinct album_id. Each such group is a set of album rows
   * describing the same album at the same source.
   */
  public override suspend fun findDuplicateGroups(): List<DuplicateAlbumGroup> {
    // Example: rows (7,'x','abc',1), (7,'x','abc',1) and (9,'x','abc',1) collapse under DISTINCT
    // to two rows, form one group with COUNT(DISTINCT album_id) = 2, and come back with albumIds
    // such as "7,9". An album that appears only once per source identity yields no group.
    val _sql: String = """
    SELECT album_source AS albumSource,
           album_id_at_source AS albumIdAtSource,
           source_id AS sourceId,
           GROUP_CONCAT(album_id, ',') AS albumIds
    FROM (SELECT DISTINCT album_id, album_source, album_id_at_source, source_id
          FROM album_sources
          ORDER BY album_id ASC)
    GROUP BY album_source, album_id_at_source, source_id
    HAVING COUNT(DISTINCT album_id) > 1
  """
    // The first flag marks the query read-only and the second asks for no transaction, so nothing
    // is written here.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The column lookups use the AS aliases in the SQL, so renaming an alias without changing
        // these names makes getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfAlbumSource: Int = getColumnIndexOrThrow(_stmt, "albumSource")
        val _columnIndexOfAlbumIdAtSource: Int = getColumnIndexOrThrow(_stmt, "albumIdAtSource")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfAlbumIds: Int = getColumnIndexOrThrow(_stmt, "albumIds")
        val _result: MutableList<DuplicateAlbumGroup> = mutableListOf()
        while (_stmt.step()) {
          val _tmpAlbumSource: String = _stmt.getText(_columnIndexOfAlbumSource)
          val _tmpAlbumIdAtSource: String = _stmt.getText(_columnIndexOfAlbumIdAtSource)
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          // albumIds is one comma-joined string of ids; callers have to split it themselves to get
          // the individual album ids.
          val _tmpAlbumIds: String = _stmt.getText(_columnIndexOfAlbumIds)
          val _item: DuplicateAlbumGroup = DuplicateAlbumGroup(albumSource = _tmpAlbumSource, albumIdAtSource = _tmpAlbumIdAtSource, sourceId = _tmpSourceId, albumIds = _tmpAlbumIds)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Recomputes last_non_tangle_added_at for every track as the latest added_at among the playlist
   * positions of its source tracks. Positions whose tag_source is 'Tangle' are skipped, except
   * those with source_id 0 and one of the two listed tag ids.
   */
  public override suspend fun backfillLastNonTangleAddedAt(): Int {
    // Example: a track with qualifying positions added at 100 and 250 gets 250. A track whose only
    // positions are other 'Tangle' rows gets NULL, because MAX over no rows is NULL. The UPDATE
    // has no WHERE, so tracks with no positions are overwritten with NULL as well.
    val _sql: String = """
    UPDATE tracks SET last_non_tangle_added_at = (
        SELECT MAX(stpp.added_at)
        FROM source_track_playlist_positions stpp
        JOIN source_tracks st ON st.id = stpp.source_track_id
        WHERE st.parent_track_id = tracks.track_id
          AND (stpp.tag_source != 'Tangle'
               OR (stpp.tag_source = 'Tangle'
                   AND stpp.source_id = 0
                   AND stpp.tag_id_at_source IN ('saved-from-search', 'saved-from-capture')))
    )
  """
    // Write mode: the second flag runs the statement inside a transaction, and the changed-row
    // count is read on the same connection before that connection is handed back.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.step()
        // Returns the number of rows changed by the statement just stepped. With no WHERE clause
        // this is every row in tracks, not only the rows whose value actually changed.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the interface's default mergeDuplicateAlbum body in one transaction, so its steps commit
   * together or roll back together when any of them throws.
   */
  public override suspend fun mergeDuplicateAlbum(canonicalAlbumId: Long, duplicateAlbumId: Long): Unit = performInTransactionSuspending(__db) {
    super@PostMigrationDao_Impl.mergeDuplicateAlbum(canonicalAlbumId, duplicateAlbumId)
  }

  /**
   * Moves every source track from duplicateAlbumId to canonicalAlbumId and returns how many moved;
   * the result is 0 if the duplicate owns none.
   */
  public override suspend fun repointSourceTracks(canonicalAlbumId: Long, duplicateAlbumId: Long): Int {
    val _sql: String = "UPDATE source_tracks SET album_id = ? WHERE album_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The order of these binds follows the placeholders: the SET value comes first, then the
        // WHERE id, so swapping the arguments would move the canonical album's tracks instead.
        _stmt.bindLong(_argIndex, canonicalAlbumId)
        _argIndex++
        _stmt.bindLong(_argIndex, duplicateAlbumId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the default repointTrackAlbums body inside a single transaction.
   */
  public override suspend fun repointTrackAlbums(canonicalAlbumId: Long, duplicateAlbumId: Long): Unit = performInTransactionSuspending(__db) {
    super@PostMigrationDao_Impl.repointTrackAlbums(canonicalAlbumId, duplicateAlbumId)
  }

  /**
   * Copies each track link of the duplicate album onto the canonical album without removing the
   * originals. Removing them is left to deleteTrackAlbumsFor.
   */
  public override suspend fun copyTrackAlbumsToCanonical(canonicalAlbumId: Long, duplicateAlbumId: Long): Unit {
    // OR IGNORE skips any row that would break a uniqueness constraint instead of aborting.
    // Example: duplicate 9 links tracks 1 and 2, and canonical 7 already links track 2; if the
    // table's key covers (track_id, album_id), only (1, 7) is inserted.
    val _sql: String = "INSERT OR IGNORE INTO track_albums (track_id, album_id) SELECT track_id, ? FROM track_albums WHERE album_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, canonicalAlbumId)
        _argIndex++
        _stmt.bindLong(_argIndex, duplicateAlbumId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every track link of albumId and returns the number removed.
   */
  public override suspend fun deleteTrackAlbumsFor(albumId: Long): Int {
    val _sql: String = "DELETE FROM track_albums WHERE album_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every album_sources row of albumId and returns the count.
   */
  public override suspend fun deleteAlbumSourcesFor(albumId: Long): Int {
    val _sql: String = "DELETE FROM album_sources WHERE album_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the albums row itself and returns 1 if it existed or 0 if it did not.
   */
  public override suspend fun deleteAlbumRow(albumId: Long): Int {
    val _sql: String = "DELETE FROM albums WHERE album_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, albumId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the default wipeSyncEngineState body in one transaction, so a partial wipe is never
   * committed.
   */
  public override suspend fun wipeSyncEngineState(): Unit = performInTransactionSuspending(__db) {
    super@PostMigrationDao_Impl.wipeSyncEngineState()
  }

  /**
   * Empties the snapshots table and returns how many rows were removed.
   */
  public override suspend fun deleteAllSnapshots(): Int {
    val _sql: String = "DELETE FROM snapshots"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties sync_sessions and returns the number of rows deleted.
   */
  public override suspend fun deleteAllSyncSessions(): Int {
    val _sql: String = "DELETE FROM sync_sessions"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets pending_changes to 0 on every source instance. The returned count includes rows that were
   * already 0, because the UPDATE has no filter.
   */
  public override suspend fun resetPendingChanges(): Int {
    val _sql: String = "UPDATE source_instances SET pending_changes = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit tracks whose title_norm is still empty. SQLite treats a negative LIMIT as
   * no limit, so passing a negative number returns the whole backlog at once.
   */
  public override suspend fun selectTracksNeedingTitleNormBackfill(limit: Int): List<TrackTitleRow> {
    // A track leaves this result only once its title_norm is set to a non-empty value, so writing
    // an empty norm leaves the row selectable on the next round.
    val _sql: String = "SELECT track_id AS trackId, title AS title FROM tracks WHERE title_norm = '' LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _result: MutableList<TrackTitleRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpTrackId: Long = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpTitle: String = _stmt.getText(_columnIndexOfTitle)
          val _item: TrackTitleRow = TrackTitleRow(trackId = _tmpTrackId, title = _tmpTitle)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes titleNorm for one track; a trackId that matches no row changes nothing and raises no
   * error.
   */
  public override suspend fun updateTrackTitleNorm(trackId: Long, titleNorm: String): Unit {
    val _sql: String = "UPDATE tracks SET title_norm = ? WHERE track_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, titleNorm)
        _argIndex++
        _stmt.bindLong(_argIndex, trackId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same backlog pattern as the title backfill, applied to track_artists rows whose
   * artist_name_norm is empty.
   */
  public override suspend fun selectTrackArtistsNeedingNormBackfill(limit: Int): List<TrackArtistKeyRow> {
    val _sql: String = "SELECT track_id AS trackId, artist_name AS artistName FROM track_artists WHERE artist_name_norm = '' LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "trackId")
        val _columnIndexOfArtistName: Int = getColumnIndexOrThrow(_stmt, "artistName")
        val _result: MutableList<TrackArtistKeyRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpTrackId: Long = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpArtistName: String = _stmt.getText(_columnIndexOfArtistName)
          val _item: TrackArtistKeyRow = TrackArtistKeyRow(trackId = _tmpTrackId, artistName = _tmpArtistName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateTrackArtistNorm(trackId: Long, artistName: String, artistNameNorm: String): Unit {
    // The row is picked by the pair (track_id, artist_name), so every row with that exact pair
    // receives the same norm.
    val _sql: String = "UPDATE track_artists SET artist_name_norm = ? WHERE track_id = ? AND artist_name = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind order mirrors the SQL: the SET value first, then the two WHERE keys.
        _stmt.bindText(_argIndex, artistNameNorm)
        _argIndex++
        _stmt.bindLong(_argIndex, trackId)
        _argIndex++
        _stmt.bindText(_argIndex, artistName)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the default chunk body in one transaction, so the whole list of updates lands atomically.
   */
  public override suspend fun applyTrackTitleNormChunk(updates: List<Pair<Long,String>>): Unit = performInTransactionSuspending(__db) {
    super@PostMigrationDao_Impl.applyTrackTitleNormChunk(updates)
  }

  /**
   * Runs the default artist chunk body inside a single transaction.
   */
  public override suspend fun applyTrackArtistNormChunk(updates: List<Triple<Long,String,String>>): Unit = performInTransactionSuspending(__db) {
    super@PostMigrationDao_Impl.applyTrackArtistNormChunk(updates)
  }

  /**
   * Returns up to limit tags on which at least one of the eleven classification columns is NULL,
   * identified by their (tag_source, source_id, tag_id_at_source) key together with their type.
   */
  public override suspend fun selectTagsNeedingListClassification(limit: Int): List<LegacyTagClassificationRow> {
    val _sql: String = "SELECT tag_source AS tagSource, source_id AS sourceId, tag_id_at_source AS tagIdAtSource, type FROM tags WHERE platform_list_kind IS NULL OR visibility IS NULL OR can_get_tracks IS NULL OR can_add_tracks IS NULL OR can_remove_tracks IS NULL OR has_order IS NULL OR can_reorder IS NULL OR allows_duplicate_tracks IS NULL OR can_rename_at_source IS NULL OR can_delete_at_source IS NULL OR can_place_in_folder IS NULL LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tagSource")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tagIdAtSource")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<LegacyTagClassificationRow> = mutableListOf()
        while (_stmt.step()) {
          // tag_source is stored as text and turned into SourceTypeEntity through the shared
          // converter.
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpType: String = _stmt.getText(_columnIndexOfType)
          val _item: LegacyTagClassificationRow = LegacyTagClassificationRow(tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, type = _tmpType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets all eleven classification columns of the tag keyed by tagSource, sourceId and
   * tagIdAtSource. After this runs, the tag no longer matches selectTagsNeedingListClassification.
   */
  public override suspend fun updateTagListClassification(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, platformListKind: String, visibility: String, canGetTracks: Boolean, canAddTracks: Boolean, canRemoveTracks: Boolean, hasOrder: Boolean, canReorder: Boolean, allowsDuplicateTracks: Boolean, canRenameAtSource: Boolean, canDeleteAtSource: Boolean, canPlaceInFolder: Boolean): Unit {
    val _sql: String = """
    UPDATE tags SET platform_list_kind = ?, visibility = ?,
      can_get_tracks = ?, can_add_tracks = ?, can_remove_tracks = ?,
      has_order = ?, can_reorder = ?, allows_duplicate_tracks = ?,
      can_rename_at_source = ?, can_delete_at_source = ?,
      can_place_in_folder = ?
    WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?
  """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // There are fourteen placeholders, bound in SQL order: two text values, nine flags, then
        // the three key parts of the WHERE clause.
        _stmt.bindText(_argIndex, platformListKind)
        _argIndex++
        _stmt.bindText(_argIndex, visibility)
        _argIndex++
        _stmt.bindLong(_argIndex, if (canGetTracks) 1L else 0L)
        _argIndex++
        _stmt.bindLong(_argIndex, if (canAddTracks) 1L else 0L)
        _argIndex++
        _stmt.bindLong(_argIndex, if (canRemoveTracks) 1L else 0L)
        _argIndex++
        _stmt.bindLong(_argIndex, if (hasOrder) 1L else 0L)
        _argIndex++
        _stmt.bindLong(_argIndex, if (canReorder) 1L else 0L)
        _argIndex++
        _stmt.bindLong(_argIndex, if (allowsDuplicateTracks) 1L else 0L)
        _argIndex++
        _stmt.bindLong(_argIndex, if (canRenameAtSource) 1L else 0L)
        _argIndex++
        _stmt.bindLong(_argIndex, if (canDeleteAtSource) 1L else 0L)
        _argIndex++
        _stmt.bindLong(_argIndex, if (canPlaceInFolder) 1L else 0L)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the default tag classification chunk body in one transaction.
   */
  public override suspend fun applyTagListClassificationChunk(updates: List<TagListClassificationUpdate>): Unit = performInTransactionSuspending(__db) {
    super@PostMigrationDao_Impl.applyTagListClassificationChunk(updates)
  }

  /**
   * Both lists are empty, so this DAO declares no extra column or return-type converter classes.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
