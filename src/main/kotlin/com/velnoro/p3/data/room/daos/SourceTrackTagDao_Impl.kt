/*
 * Stores and queries the links between source tracks and tags in the source_track_tags table,
 * where each link carries a CrossRefStatus that tracks where it is in syncing with its source.
 * One-shot reads run on a read-only connection without a transaction. Writes run on a writer
 * connection inside a transaction. Observers use createFlow, which re-runs the query whenever any
 * of its listed tables changes. Status values move between PENDING_ADDITION, ACTIVE,
 * SYNCED_UNAVAILABLE and PENDING_REMOVAL. The "live" set used by most reads and counts is every
 * status except PENDING_REMOVAL. Enum columns are stored as text: tag_source goes through
 * Converters, and status goes through the two private string mappers at the end of the class.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class SourceTrackTagDao_Impl(
  __db: RoomDatabase,
) : SourceTrackTagDao {
  /**
   * Set once in the init block from the constructor argument. Every query and flow in this class
   * goes through this database.
   */
  internal val __db: RoomDatabase

  /**
   * One Converters instance shared by every bind and read that turns tag_source between
   * SourceTypeEntity and text.
   */
  internal val __converters: Converters = Converters()

  /**
   * Used by insert and insertAll. When a row conflicts with an existing one on the table's primary
   * key or a unique constraint, SQLite deletes the old row and writes the new one, so the new
   * status overwrites the old.
   */
  private val __insertAdapterOfSourceTrackTagEntity: EntityInsertAdapter<SourceTrackTagEntity> = object : EntityInsertAdapter<SourceTrackTagEntity>() {
    // The five columns are bound by 1-based position, so the order in this column list must match
    // the bind calls below.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `source_track_tags` (`source_track_id`,`tag_source`,`source_id`,`tag_id_at_source`,`status`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SourceTrackTagEntity) {
      statement.bindLong(1, entity.sourceTrackId)
      // tag_source is stored as the text that Converters produces. Reads turn it back with
      // fromStringToSourceEnum, so the two converter functions must stay inverse to each other.
      statement.bindText(2, __converters.fromSourceEnumToString(entity.tagSource))
      statement.bindLong(3, entity.sourceId)
      statement.bindText(4, entity.tagIdAtSource)
      // Writes the enum name as text, for example PENDING_ADDITION becomes "PENDING_ADDITION".
      // This keeps the stored text matching the string literals in the SQL filters below.
      statement.bindText(5, __CrossRefStatus_enumToString(entity.status))
    }
  }

  /**
   * Used only by insertIgnore. Same binding as the REPLACE adapter, but on a conflict SQLite skips
   * the new row, so an existing link keeps its current status.
   */
  private val __insertAdapterOfSourceTrackTagEntity_1: EntityInsertAdapter<SourceTrackTagEntity> = object : EntityInsertAdapter<SourceTrackTagEntity>() {
    // Because conflicting rows are ignored rather than rejected, the insert does not throw on a
    // duplicate.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `source_track_tags` (`source_track_id`,`tag_source`,`source_id`,`tag_id_at_source`,`status`) VALUES (?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SourceTrackTagEntity) {
      statement.bindLong(1, entity.sourceTrackId)
      statement.bindText(2, __converters.fromSourceEnumToString(entity.tagSource))
      statement.bindLong(3, entity.sourceId)
      statement.bindText(4, entity.tagIdAtSource)
      statement.bindText(5, __CrossRefStatus_enumToString(entity.status))
    }
  }

  /**
   * Keeps the constructor's database in the __db field that every method below reads.
   */
  init {
    this.__db = __db
  }

  /**
   * Inserts or replaces one link in a write transaction. Any status already stored for the same
   * key is overwritten.
   */
  public override suspend fun insert(entity: SourceTrackTagEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceTrackTagEntity.insert(_connection, entity)
  }

  /**
   * Inserts one link only if no conflicting row exists. Otherwise the call leaves the table
   * unchanged and does not fail.
   */
  public override suspend fun insertIgnore(entity: SourceTrackTagEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceTrackTagEntity_1.insert(_connection, entity)
  }

  /**
   * Inserts the whole list with the REPLACE adapter inside one transaction, so the rows are
   * written together. An empty list writes nothing.
   */
  public override suspend fun insertAll(entities: List<SourceTrackTagEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceTrackTagEntity.insert(_connection, entities)
  }

  /**
   * Returns every link of one source track, whatever its status. The reading and decoding is done
   * by getBySourceTrackIdFromConnection on a read-only connection.
   */
  public override suspend fun getBySourceTrackId(sourceTrackId: Long): List<SourceTrackTagEntity> {
    val _sql: String = "SELECT * FROM source_track_tags WHERE source_track_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      getBySourceTrackIdFromConnection(_connection, _sql, sourceTrackId)
    }
  }

  /**
   * Builds the SQL with one placeholder per id before opening the connection, then hands the SQL
   * and the ids to getBySourceTrackIdsFromConnection.
   */
  public override suspend fun getBySourceTrackIds(sourceTrackIds: List<Long>): List<SourceTrackTagEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM source_track_tags WHERE source_track_id IN (")
    val _inputSizeSourceTrackIds58: Int = sourceTrackIds.size
    // Writes one "?" per id, comma-separated. For three ids the SQL ends in "IN (?,?,?)". For an
    // empty list it ends in "IN ()", which SQLite accepts and which matches no rows.
    appendPlaceholders(_stringBuilder, _inputSizeSourceTrackIds58)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      getBySourceTrackIdsFromConnection(_connection, _sql, sourceTrackIds)
    }
  }

  /**
   * Observes the links of the given source tracks, with no status filter. The ids and the SQL are
   * fixed when the flow is created, and each re-run binds the same list.
   */
  public override fun observeBySourceTrackIds(sourceTrackIds: List<Long>): Flow<List<SourceTrackTagEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM source_track_tags WHERE source_track_id IN (")
    val _inputSizeSourceTrackIds58: Int = sourceTrackIds.size
    appendPlaceholders(_stringBuilder, _inputSizeSourceTrackIds58)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // The flow re-queries only when source_track_tags changes, not when other tables change.
    return createFlow(__db, false, arrayOf("source_track_tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binds ids in list order to positions 1..n, matching the n placeholders appended above.
        var _argIndex: Int = 1
        for (_item in sourceTrackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // getColumnIndexOrThrow fails the query if the SELECT * result lacks any of the five
        // expected columns, so a renamed column breaks reads here rather than returning wrong
        // data.
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackTagEntity> = mutableListOf()
        // Each step produces one row. A row is decoded with the same converters the inserts use,
        // so stored text and enums round-trip.
        while (_stmt.step()) {
          val _tmpSourceTrackId: Long = _stmt.getLong(_columnIndexOfSourceTrackId)
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          // A status text outside the four known names makes __CrossRefStatus_stringToEnum throw,
          // which fails the whole emission.
          val _tmpStatus: CrossRefStatus = __CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _item: SourceTrackTagEntity = SourceTrackTagEntity(sourceTrackId = _tmpSourceTrackId, tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, status = _tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all links in a fixed order: by source_track_id, then source_id, then tag_id_at_source.
   */
  public override suspend fun getAll(): List<SourceTrackTagEntity> {
    val _sql: String = "SELECT * FROM source_track_tags ORDER BY source_track_id ASC, source_id ASC, tag_id_at_source ASC"
    return performSuspending(__db, true, false) { _connection ->
      getAllFromConnection(_connection, _sql)
    }
  }

  /**
   * Uses the same three-column order as getAll, so pages follow a repeatable order. For example,
   * limit 100 with offset 200 returns rows 201 to 300 of that order. The caller advances offset by
   * limit to walk the table.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SourceTrackTagEntity> {
    val _sql: String = "SELECT * FROM source_track_tags ORDER BY source_track_id ASC, source_id ASC, tag_id_at_source ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      queryPagedForCollectionBackup(_connection, _sql, limit, offset)
    }
  }

  /**
   * Selects by SQLite's implicit rowid, with one placeholder per id. An empty list gives "IN ()"
   * and returns no rows.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SourceTrackTagEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM source_track_tags WHERE rowid IN (")
    val _inputSizeRowIds48: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSizeRowIds48)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      getByRowIdsForCollectionBackupFromConnection(_connection, _sql, rowIds)
    }
  }

  /**
   * Returns the total number of links in every status.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM source_track_tags"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Long
        // COUNT(*) always yields one row. The 0 branch only covers a statement that yields no row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like getBySourceTrackIds, but keeps only live statuses, so PENDING_REMOVAL links are left out.
   */
  public override suspend fun getActiveBySourceTrackIds(sourceTrackIds: List<Long>): List<SourceTrackTagEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        SELECT * FROM source_track_tags
        WHERE source_track_id IN (""")
    val _inputSizeSourceTrackIds75: Int = sourceTrackIds.size
    appendPlaceholders(_stringBuilder, _inputSizeSourceTrackIds75)
    // The placeholder list is closed inside this string, before the status filter. The ids
    // therefore bind to positions 1..n and the status literals need no binding.
    _stringBuilder.append(""")
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      getActiveBySourceTrackIdsFromConnection(_connection, _sql, sourceTrackIds)
    }
  }

  /**
   * Finds every source-track link to one tag, identified by the tag_source, source_id and
   * tag_id_at_source triple, in any status.
   */
  public override suspend fun getByTag(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): List<SourceTrackTagEntity> {
    val _sql: String = """
        SELECT * FROM source_track_tags
        WHERE tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
    """
    return performSuspending(__db, true, false) { _connection ->
      queryByTag(_connection, _sql, tagSource, sourceId, tagIdAtSource)
    }
  }

  /**
   * Deletes the link that matches all four key values, whatever its status. If nothing matches,
   * the table is left unchanged and no error is raised.
   */
  public override suspend fun delete(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        DELETE FROM source_track_tags
        WHERE source_track_id = ?
          AND tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
    """
    // Binding order follows the WHERE clause: source track, tag source, source id, tag id.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceTrackId)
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
   * Removes every link of one source track, in all statuses.
   */
  public override suspend fun deleteBySourceTrackId(sourceTrackId: Long): Unit {
    val _sql: String = "DELETE FROM source_track_tags WHERE source_track_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceTrackId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Copies each tag link of fromSourceTrackId onto toSourceTrackId, keeping its tag and status,
   * and leaves the original rows in place. For example, copying from 7 to 9 gives track 9 every
   * tag row of track 7. Rows that would conflict with links track 9 already has are skipped by OR
   * IGNORE.
   */
  public override suspend fun copyMembershipsToSourceTrack(fromSourceTrackId: Long, toSourceTrackId: Long): Unit {
    val _sql: String = """
        INSERT OR IGNORE INTO source_track_tags (
            source_track_id,
            tag_source,
            source_id,
            tag_id_at_source,
            status
        )
        SELECT
            ?,
            tag_source,
            source_id,
            tag_id_at_source,
            status
        FROM source_track_tags
        WHERE source_track_id = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The first placeholder is the constant in the SELECT list, so it takes the target id. The
        // second placeholder is in the WHERE clause and takes the source id. Swapping these two
        // binds would copy in the opposite direction.
        _stmt.bindLong(_argIndex, toSourceTrackId)
        _argIndex++
        _stmt.bindLong(_argIndex, fromSourceTrackId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the status of one link named by its full key. If no row matches, nothing changes and no
   * row is created.
   */
  public override suspend fun updateStatus(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, status: CrossRefStatus): Unit {
    val _sql: String = """
        UPDATE source_track_tags SET status = ?
        WHERE source_track_id = ?
          AND tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SET comes before WHERE in the SQL, so the new status binds at position 1 and the four
        // key values follow.
        _stmt.bindText(_argIndex, __CrossRefStatus_enumToString(status))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceTrackId)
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
   * Moves one link to PENDING_REMOVAL only from ACTIVE or SYNCED_UNAVAILABLE. A PENDING_ADDITION
   * link or a link already pending removal is not matched. The SQL and keys are passed to
   * markAsPendingRemovalRow inside a write transaction.
   */
  public override suspend fun markAsPendingRemoval(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        UPDATE source_track_tags SET status = 'PENDING_REMOVAL'
        WHERE source_track_id = ?
          AND tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND status IN ('ACTIVE', 'SYNCED_UNAVAILABLE')
    """
    return performSuspending(__db, false, true) { _connection ->
      markAsPendingRemovalRow(_connection, _sql, sourceTrackId, tagSource, sourceId, tagIdAtSource)
    }
  }

  /**
   * Lists the links from one tag source and source id that are waiting for removal.
   * deletePendingRemovalRowsForSource later clears the same set of rows.
   */
  public override suspend fun getPendingRemovalRowsForSource(tagSource: SourceTypeEntity, sourceId: Long): List<SourceTrackTagEntity> {
    val _sql: String = """
        SELECT * FROM source_track_tags
        WHERE tag_source = ?
          AND source_id = ?
          AND status = 'PENDING_REMOVAL'
    """
    return performSuspending(__db, true, false) { _connection ->
      queryPendingRemovalRowsForSource(_connection, _sql, tagSource, sourceId)
    }
  }

  /**
   * Deletes every PENDING_REMOVAL link for one tag source and source id, across all tags and
   * tracks. Links in other statuses stay.
   */
  public override suspend fun deletePendingRemovalRowsForSource(tagSource: SourceTypeEntity, sourceId: Long): Unit {
    val _sql: String = """
        DELETE FROM source_track_tags
        WHERE tag_source = ?
          AND source_id = ?
          AND status = 'PENDING_REMOVAL'
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Turns every PENDING_ADDITION link of one tag source and source id into ACTIVE in one
   * statement. Links in other statuses are not touched.
   */
  public override suspend fun promotePendingAdditionsForSource(tagSource: SourceTypeEntity, sourceId: Long): Unit {
    val _sql: String = """
        UPDATE source_track_tags SET status = 'ACTIVE'
        WHERE tag_source = ?
          AND source_id = ?
          AND status = 'PENDING_ADDITION'
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Drops only the pending additions for one tag. ACTIVE, SYNCED_UNAVAILABLE and PENDING_REMOVAL
   * links of that tag remain.
   */
  public override suspend fun deletePendingAdditionsForTag(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        DELETE FROM source_track_tags
        WHERE tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND status = 'PENDING_ADDITION'
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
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
   * Counts distinct parent tracks, not links, that carry the tag in a live status. For example, if
   * source tracks 10 and 11 both belong to parent 5 and both have the tag, the count is 1.
   */
  public override fun observeTrackCount(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Flow<Int> {
    val _sql: String = """
        SELECT COUNT(DISTINCT st.parent_track_id)
        FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE stt.tag_source = ? AND stt.source_id = ?
          AND stt.tag_id_at_source = ?
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    return createFlow(__db, false, arrayOf("source_track_tags", "source_tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        val _result: Int
        // COUNT returns a single row, so the fallback 0 only covers a statement that yields no
        // row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same count as observeTrackCount, but also requires the joined source track's id_at_source to
   * be non-empty. For the same tag this count is therefore never larger than observeTrackCount.
   */
  public override fun observeAvailableTrackCount(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Flow<Int> {
    val _sql: String = """
        SELECT COUNT(DISTINCT st.parent_track_id)
        FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE stt.tag_source = ? AND stt.source_id = ?
          AND stt.tag_id_at_source = ?
          AND st.id_at_source != ''
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    return createFlow(__db, false, arrayOf("source_track_tags", "source_tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts distinct parent tracks carrying any tag whose tags row has the given link_group_id, in
   * a live status. A parent reached through two linked tags is counted once. The flow listens to
   * all three joined tables, so a change to a tag's group also triggers a new count.
   */
  public override fun observeLinkedUnionTrackCount(linkGroupId: Long): Flow<Int> {
    val _sql: String = """
        SELECT COUNT(DISTINCT st.parent_track_id)
        FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        INNER JOIN tags t
            ON stt.tag_source = t.tag_source
            AND stt.source_id = t.source_id
            AND stt.tag_id_at_source = t.tag_id_at_source
        WHERE t.link_group_id = ?
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    return createFlow(__db, false, arrayOf("source_track_tags", "source_tracks", "tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, linkGroupId)
        _argIndex++
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Parameters are bound in the order they appear in the WHERE clause: tag id first, then tag
   * source, then source id. The result holds each parent track id once, for tags in a live status.
   */
  public override suspend fun getParentTrackIdsForTag(tagIdAtSource: String, tagSource: SourceTypeEntity, sourceId: Long): List<Long> {
    val _sql: String = """
        SELECT DISTINCT st.parent_track_id
        FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE stt.tag_id_at_source = ?
          AND stt.tag_source = ?
          AND stt.source_id = ?
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    return performSuspending(__db, true, false) { _connection ->
      queryParentTrackIdsForTag(_connection, _sql, tagIdAtSource, tagSource, sourceId)
    }
  }

  /**
   * Returns the live links of all source tracks under one parent track. Only stt columns are
   * selected, so the plain column names resolve to this table's columns. The SQL is the same as in
   * getLiveTagsForParentTrack, but here the rows are decoded directly in this method.
   */
  public override suspend fun getActiveByParentTrackId(parentTrackId: Long): List<SourceTrackTagEntity> {
    val _sql: String = """
        SELECT stt.* FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE st.parent_track_id = ?
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, parentTrackId)
        _argIndex++
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpSourceTrackId: Long = _stmt.getLong(_columnIndexOfSourceTrackId)
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpStatus: CrossRefStatus = __CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _item: SourceTrackTagEntity = SourceTrackTagEntity(sourceTrackId = _tmpSourceTrackId, tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, status = _tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Restores one tag on every source track under the parent: the tag's PENDING_REMOVAL links go
   * back to ACTIVE. Links in any other status are left alone.
   */
  public override suspend fun restoreAllForParentTrack(parentTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        UPDATE source_track_tags SET status = 'ACTIVE'
        WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?
          AND status = 'PENDING_REMOVAL'
          AND source_track_id IN (
              SELECT id FROM source_tracks WHERE parent_track_id = ?
          )
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        _stmt.bindLong(_argIndex, parentTrackId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the tag's links from every source track under the parent, in any status, including
   * pending additions.
   */
  public override suspend fun deleteAllForParentTrack(parentTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        DELETE FROM source_track_tags
        WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?
          AND source_track_id IN (
              SELECT id FROM source_tracks WHERE parent_track_id = ?
          )
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        _stmt.bindLong(_argIndex, parentTrackId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the live links of all source tracks under the parent. The SQL and parent id are passed
   * to queryLiveTagsForParentTrack on a read-only connection.
   */
  public override suspend fun getLiveTagsForParentTrack(parentTrackId: Long): List<SourceTrackTagEntity> {
    val _sql: String = """
        SELECT stt.* FROM source_track_tags stt
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE st.parent_track_id = ?
          AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    return performSuspending(__db, true, false) { _connection ->
      queryLiveTagsForParentTrack(_connection, _sql, parentTrackId)
    }
  }

  /**
   * Runs SourceTrackTagDao's own default upsertStatus body inside one transaction. The reads and
   * writes it makes through this DAO therefore commit or roll back together.
   */
  public override suspend fun upsertStatus(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, status: CrossRefStatus): Unit = performInTransactionSuspending(__db) {
    super@SourceTrackTagDao_Impl.upsertStatus(sourceTrackId, tagSource, sourceId, tagIdAtSource, status)
  }

  /**
   * The when covers every CrossRefStatus, so adding a new value stops this from compiling until a
   * text form is given. That text must also be added to the reverse mapper.
   */
  internal fun __CrossRefStatus_enumToString(_value: CrossRefStatus): String = when (_value) {
    CrossRefStatus.ACTIVE -> "ACTIVE"
    CrossRefStatus.PENDING_ADDITION -> "PENDING_ADDITION"
    CrossRefStatus.PENDING_REMOVAL -> "PENDING_REMOVAL"
    CrossRefStatus.SYNCED_UNAVAILABLE -> "SYNCED_UNAVAILABLE"
  }

  /**
   * This is the inverse of the mapper above. Text that is not one of the four names throws
   * IllegalArgumentException, and that exception fails the read that hit it.
   */
  internal fun __CrossRefStatus_stringToEnum(_value: String): CrossRefStatus = when (_value) {
    "ACTIVE" -> CrossRefStatus.ACTIVE
    "PENDING_ADDITION" -> CrossRefStatus.PENDING_ADDITION
    "PENDING_REMOVAL" -> CrossRefStatus.PENDING_REMOVAL
    "SYNCED_UNAVAILABLE" -> CrossRefStatus.SYNCED_UNAVAILABLE
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Both lists are empty, so no extra column or return-type converters are required beyond the
   * Converters instance used above.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
