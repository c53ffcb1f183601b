/*
 * Stores and queries where source tracks sit in playlists, using the
 * source_track_playlist_positions table. Each row ties one source track to one playlist key
 * (tag_source, source_id, tag_id_at_source) at a position, with an optional added time, an
 * optional playlist item id and a CrossRefStatus. Writes and one-shot reads go through Room's
 * performSuspending: writes run as read-write transactions and reads as read-only. The observe
 * methods use createFlow, so their query runs again when a watched table changes. Many queries
 * treat ACTIVE, PENDING_ADDITION and SYNCED_UNAVAILABLE as visible, which leaves out only
 * PENDING_REMOVAL.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.RoomRawQuery
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.CrossRefStatus
import com.velnoro.p3.data.room.entities.SourceTrackPlaylistPositionEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

/**
 * Implements SourceTrackPlaylistPositionDao over one RoomDatabase. Its only fields are the
 * database handle, one Converters instance and two insert adapters built once, and no method
 * changes them after construction. In every method the bound values must follow the SQL text,
 * because parameters are bound by index in the order their placeholders appear.
 */
@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class SourceTrackPlaylistPositionDao_Impl(
  __db: RoomDatabase,
) : SourceTrackPlaylistPositionDao {
  /**
   * Database handle that the query and write methods pass to performSuspending,
   * performInTransactionSuspending and createFlow; it is assigned from the constructor argument in
   * init.
   */
  internal val __db: RoomDatabase

  /**
   * One Converters instance is shared by both insert adapters and by the query methods. They use
   * it to turn SourceTypeEntity to and from text and Instant to and from Long, so swapping it
   * changes how stored tag_source, source_type and added_at values are written and read.
   */
  internal val __converters: Converters = Converters()

  /**
   * Adapter behind insert and insertAll. With INSERT OR REPLACE, a new row that clashes with a
   * stored row on a unique or primary key constraint makes SQLite delete the old row and store the
   * new one, so the old status, added_at and playlist item id are overwritten.
   */
  private val __insertAdapterOfSourceTrackPlaylistPositionEntity: EntityInsertAdapter<SourceTrackPlaylistPositionEntity> = object : EntityInsertAdapter<SourceTrackPlaylistPositionEntity>() {
    // The eight columns listed here and the indexes 1 to 8 used in bind must stay in the same
    // order, and the same holds for the IGNORE adapter below.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `source_track_playlist_positions` (`source_track_id`,`tag_source`,`source_id`,`tag_id_at_source`,`position`,`added_at`,`playlist_item_id_at_source`,`status`) VALUES (?,?,?,?,?,?,?,?)"

    // Binds one entity onto the prepared statement before each insert. Position is widened from
    // Int to Long because SQLite integers are bound as Long.
    protected override fun bind(statement: SQLiteStatement, entity: SourceTrackPlaylistPositionEntity) {
      statement.bindLong(1, entity.sourceTrackId)
      // tag_source is stored as the text returned by fromSourceEnumToString, and reads turn it
      // back with fromStringToSourceEnum, so the two converter functions have to stay inverse to
      // each other.
      statement.bindText(2, __converters.fromSourceEnumToString(entity.tagSource))
      statement.bindLong(3, entity.sourceId)
      statement.bindText(4, entity.tagIdAtSource)
      statement.bindLong(5, entity.position.toLong())
      // added_at passes through the converter and may come back null. In that case slot 6 is bound
      // as SQL NULL rather than a number, and the playlist item id in slot 7 follows the same null
      // rule.
      val _tmp_36077: Long? = __converters.instantToLong(entity.addedAt)
      if (_tmp_36077 == null) { statement.bindNull(6) } else { statement.bindLong(6, _tmp_36077) }
      if (entity.playlistItemIdAtSource == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, entity.playlistItemIdAtSource)
      }
      // Status is written as its constant name, so PENDING_ADDITION becomes the text
      // PENDING_ADDITION. That is the exact form the status filters in the SQL strings of this
      // class compare against.
      statement.bindText(8, __CrossRefStatus_enumToString(entity.status))
    }
  }

  /**
   * Same as the adapter above except for INSERT OR IGNORE. On a constraint clash the stored row
   * stays as it is and the new entity is dropped without an error.
   */
  private val __insertAdapterOfSourceTrackPlaylistPositionEntity_1: EntityInsertAdapter<SourceTrackPlaylistPositionEntity> = object : EntityInsertAdapter<SourceTrackPlaylistPositionEntity>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `source_track_playlist_positions` (`source_track_id`,`tag_source`,`source_id`,`tag_id_at_source`,`position`,`added_at`,`playlist_item_id_at_source`,`status`) VALUES (?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: SourceTrackPlaylistPositionEntity) {
      statement.bindLong(1, entity.sourceTrackId)
      statement.bindText(2, __converters.fromSourceEnumToString(entity.tagSource))
      statement.bindLong(3, entity.sourceId)
      statement.bindText(4, entity.tagIdAtSource)
      statement.bindLong(5, entity.position.toLong())
      val _tmp_36077: Long? = __converters.instantToLong(entity.addedAt)
      if (_tmp_36077 == null) { statement.bindNull(6) } else { statement.bindLong(6, _tmp_36077) }
      if (entity.playlistItemIdAtSource == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, entity.playlistItemIdAtSource)
      }
      statement.bindText(8, __CrossRefStatus_enumToString(entity.status))
    }
  }

  /**
   * Assigns the constructor's database to the internal field. The property initializers above run
   * before this block, and they capture only the converters, not the database.
   */
  init {
    this.__db = __db
  }

  /**
   * Inserts one entity through the REPLACE adapter inside a write transaction and suspends until
   * the statement has run.
   */
  public override suspend fun insert(entity: SourceTrackPlaylistPositionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceTrackPlaylistPositionEntity.insert(_connection, entity)
  }

  /**
   * Inserts the whole list through the REPLACE adapter inside one write transaction, so a failure
   * on any entity rolls back the rows this call already wrote. An empty list writes no row.
   */
  public override suspend fun insertAll(entities: List<SourceTrackPlaylistPositionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceTrackPlaylistPositionEntity.insert(_connection, entities)
  }

  /**
   * Like insert but uses the IGNORE adapter, so an entity that conflicts with a stored row leaves
   * that row unchanged.
   */
  public override suspend fun insertIgnore(entity: SourceTrackPlaylistPositionEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceTrackPlaylistPositionEntity_1.insert(_connection, entity)
  }

  /**
   * Runs the interface's default body of upsertRemotePosition inside
   * performInTransactionSuspending. Every read and write that body makes then happens in one
   * transaction, and either all of them take effect or none do.
   */
  public override suspend fun upsertRemotePosition(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, position: Int, addedAt: Instant?, playlistItemIdAtSource: String?, status: CrossRefStatus): Unit = performInTransactionSuspending(__db) {
    super@SourceTrackPlaylistPositionDao_Impl.upsertRemotePosition(sourceTrackId, tagSource, sourceId, tagIdAtSource, position, addedAt, playlistItemIdAtSource, status)
  }

  /**
   * Rewrites added_at, playlist_item_id_at_source and status of the rows matched by source track,
   * playlist key and position. If no row has that key, the UPDATE changes nothing and raises no
   * error. The three SET values are bound first and the five WHERE values after them, following
   * placeholder order.
   */
  public override suspend fun updateRemotePosition(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, position: Int, addedAt: Instant?, playlistItemIdAtSource: String?, status: CrossRefStatus): Unit {
    val _sql: String = """
        UPDATE source_track_playlist_positions
        SET added_at = ?,
            playlist_item_id_at_source = ?,
            status = ?
        WHERE source_track_id = ?
          AND tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND position = ?
    """
    // The flags false, true open a writable connection and wrap the block in a transaction, so the
    // update commits as one unit.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // _argIndex starts at 1 because SQLite placeholder indexes start at 1. Each bind is
        // followed by an increment so the next value lands on the next placeholder in the text.
        var _argIndex: Int = 1
        // A null addedAt, or one the converter maps to null, is stored as SQL NULL, which clears
        // any earlier added time on the matched rows.
        val _tmp_597: Long? = __converters.instantToLong(addedAt)
        if (_tmp_597 == null) { _stmt.bindNull(_argIndex) } else { _stmt.bindLong(_argIndex, _tmp_597) }
        _argIndex++
        if (playlistItemIdAtSource == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, playlistItemIdAtSource)
        }
        _argIndex++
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
        _stmt.bindLong(_argIndex, position.toLong())
        _argIndex++
        _stmt.step()
      } finally {
        // The statement is closed in finally, so it is released even when a bind or step throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the visible positions of one source track across all playlists, ordered by position,
   * leaving out PENDING_REMOVAL rows. Binding and mapping are handed to queryBySourceTrackId
   * together with this DAO instance.
   */
  public override suspend fun getBySourceTrackId(sourceTrackId: Long): List<SourceTrackPlaylistPositionEntity> {
    val _sql: String = """
        SELECT * FROM source_track_playlist_positions
        WHERE source_track_id = ?
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY position ASC
    """
    // Read-only and outside a transaction: these two flags are the reverse of the pair the write
    // methods pass.
    return performSuspending(__db, true, false) { _connection ->
      queryBySourceTrackId(_connection, _sql, sourceTrackId, this)
    }
  }

  /**
   * Like getBySourceTrackId but without a status filter, so rows marked PENDING_REMOVAL are
   * returned too. The mapping loop is written out in full here.
   */
  public override suspend fun getAnyStatusBySourceTrackId(sourceTrackId: Long): List<SourceTrackPlaylistPositionEntity> {
    val _sql: String = """
        SELECT * FROM source_track_playlist_positions
        WHERE source_track_id = ?
        ORDER BY position ASC
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceTrackId)
        _argIndex++
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        // The two nullable columns use getColumnIndex, which gives -1 instead of throwing when a
        // column is absent. The reads below then fall back to null.
        val _columnIndexOfAddedAt: Int = getColumnIndex(_stmt, "added_at")
        val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndex(_stmt, "playlist_item_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackPlaylistPositionEntity> = mutableListOf()
        // Each step moves to the next row and returns false once the rows run out, so no match
        // gives an empty list, not null.
        while (_stmt.step()) {
          val _tmpSourceTrackId: Long = _stmt.getLong(_columnIndexOfSourceTrackId)
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          // position is read as a Long and narrowed to Int to fit the entity field.
          val _tmpPosition: Int = _stmt.getLong(_columnIndexOfPosition).toInt()
          // Three cases decide addedAt. An absent column (index -1) gives null, a NULL value gives
          // null, and otherwise the stored Long is turned into an Instant by the converter.
          val _tmpAddedAt: Instant? = if (_columnIndexOfAddedAt == -1) null else if (_stmt.isNull(_columnIndexOfAddedAt)) null else __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfAddedAt))
          val _tmpPlaylistItemIdAtSource: String? = if (_columnIndexOfPlaylistItemIdAtSource == -1) null else if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) null else _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
          // Status text outside the four known names makes __CrossRefStatus_stringToEnum throw
          // IllegalArgumentException, which aborts the whole read.
          val _tmpStatus: CrossRefStatus = __CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _item: SourceTrackPlaylistPositionEntity = SourceTrackPlaylistPositionEntity(sourceTrackId = _tmpSourceTrackId, tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, position = _tmpPosition, addedAt = _tmpAddedAt, playlistItemIdAtSource = _tmpPlaylistItemIdAtSource, status = _tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Batch form of getBySourceTrackId that runs one query for many ids. Results are ordered by
   * position across all ids, so rows of different tracks interleave by position rather than group
   * by track. For three ids the text gets IN (?,?,?).
   */
  public override suspend fun getBySourceTrackIds(sourceTrackIds: List<Long>): List<SourceTrackPlaylistPositionEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        SELECT * FROM source_track_playlist_positions
        WHERE source_track_id IN (""")
    val _inputSizeSourceTrackIds89: Int = sourceTrackIds.size
    // Appends one placeholder per id. An empty list yields IN (), which SQLite accepts and which
    // matches no row.
    appendPlaceholders(_stringBuilder, _inputSizeSourceTrackIds89)
    _stringBuilder.append(""")
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY position ASC
    """)
    val _sql: String = _stringBuilder.toString()
    // The placeholder text and the id list are passed on together; the ids fill the placeholders
    // in list order.
    return performSuspending(__db, true, false) { _connection ->
      queryBySourceTrackIds(_connection, _sql, sourceTrackIds, this)
    }
  }

  /**
   * Reads every row regardless of status, sorted by source track, then source_id, then
   * tag_id_at_source, then position. tag_source is not part of the sort.
   */
  public override suspend fun getAll(): List<SourceTrackPlaylistPositionEntity> {
    val _sql: String = "SELECT * FROM source_track_playlist_positions ORDER BY source_track_id ASC, source_id ASC, tag_id_at_source ASC, position ASC"
    return performSuspending(__db, true, false) { _connection ->
      getAllPositions(_connection, _sql, this)
    }
  }

  /**
   * Pages through the table in the same order as getAll, with no status filter. For example, limit
   * 500 and offset 1000 return the 1001st to 1500th rows of that order.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SourceTrackPlaylistPositionEntity> {
    val _sql: String = "SELECT * FROM source_track_playlist_positions ORDER BY source_track_id ASC, source_id ASC, tag_id_at_source ASC, position ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // limit is bound before offset to match LIMIT ? OFFSET ? in the text.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, offset.toLong())
        _argIndex++
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAddedAt: Int = getColumnIndex(_stmt, "added_at")
        val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndex(_stmt, "playlist_item_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackPlaylistPositionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpSourceTrackId: Long = _stmt.getLong(_columnIndexOfSourceTrackId)
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpPosition: Int = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpAddedAt: Instant? = if (_columnIndexOfAddedAt == -1) null else if (_stmt.isNull(_columnIndexOfAddedAt)) null else __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfAddedAt))
          val _tmpPlaylistItemIdAtSource: String? = if (_columnIndexOfPlaylistItemIdAtSource == -1) null else if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) null else _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
          val _tmpStatus: CrossRefStatus = __CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _item: SourceTrackPlaylistPositionEntity = SourceTrackPlaylistPositionEntity(sourceTrackId = _tmpSourceTrackId, tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, position = _tmpPosition, addedAt = _tmpAddedAt, playlistItemIdAtSource = _tmpPlaylistItemIdAtSource, status = _tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches rows of any status by SQLite's implicit rowid, with no ORDER BY. The text is built at
   * call time because the placeholder count depends on the list size; an empty list gives IN ()
   * and an empty result.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SourceTrackPlaylistPositionEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM source_track_playlist_positions WHERE rowid IN (")
    val _inputSizeRowIds62: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSizeRowIds62)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      queryByRowIdsForCollectionBackup(_connection, _sql, rowIds, this)
    }
  }

  /**
   * Counts all rows of any status; CountAllBlock runs the statement on the read-only connection.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM source_track_playlist_positions"
    return performSuspending(__db, true, false) { _connection ->
      CountAllBlock(_sql)(_connection)
    }
  }

  /**
   * Returns every row of one playlist key, of any status, ordered by position. A key with no rows
   * yields an empty list.
   */
  public override suspend fun getAnyStatusByPlaylist(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): List<SourceTrackPlaylistPositionEntity> {
    val _sql: String = """
        SELECT * FROM source_track_playlist_positions
        WHERE tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
        ORDER BY position ASC
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The playlist key is bound in WHERE-clause order: tag_source as converted text, then
        // source_id, then tag_id_at_source.
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAddedAt: Int = getColumnIndex(_stmt, "added_at")
        val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndex(_stmt, "playlist_item_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackPlaylistPositionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpSourceTrackId: Long = _stmt.getLong(_columnIndexOfSourceTrackId)
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpPosition: Int = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpAddedAt: Instant? = if (_columnIndexOfAddedAt == -1) null else if (_stmt.isNull(_columnIndexOfAddedAt)) null else __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfAddedAt))
          val _tmpPlaylistItemIdAtSource: String? = if (_columnIndexOfPlaylistItemIdAtSource == -1) null else if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) null else _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
          val _tmpStatus: CrossRefStatus = __CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _item: SourceTrackPlaylistPositionEntity = SourceTrackPlaylistPositionEntity(sourceTrackId = _tmpSourceTrackId, tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, position = _tmpPosition, addedAt = _tmpAddedAt, playlistItemIdAtSource = _tmpPlaylistItemIdAtSource, status = _tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the rows of one playlist key ordered by position, like getAnyStatusByPlaylist, except
   * that PENDING_REMOVAL rows are left out.
   */
  public override suspend fun getByPlaylist(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): List<SourceTrackPlaylistPositionEntity> {
    val _sql: String = """
        SELECT * FROM source_track_playlist_positions
        WHERE tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY position ASC
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAddedAt: Int = getColumnIndex(_stmt, "added_at")
        val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndex(_stmt, "playlist_item_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackPlaylistPositionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpSourceTrackId: Long = _stmt.getLong(_columnIndexOfSourceTrackId)
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpPosition: Int = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpAddedAt: Instant? = if (_columnIndexOfAddedAt == -1) null else if (_stmt.isNull(_columnIndexOfAddedAt)) null else __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfAddedAt))
          val _tmpPlaylistItemIdAtSource: String? = if (_columnIndexOfPlaylistItemIdAtSource == -1) null else if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) null else _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
          val _tmpStatus: CrossRefStatus = __CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _item: SourceTrackPlaylistPositionEntity = SourceTrackPlaylistPositionEntity(sourceTrackId = _tmpSourceTrackId, tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, position = _tmpPosition, addedAt = _tmpAddedAt, playlistItemIdAtSource = _tmpPlaylistItemIdAtSource, status = _tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the visible rows of one playlist key. It counts rows, not tracks, so a track placed
   * twice counts twice: positions 0 and 4 for one track plus one position for another give 3.
   */
  public override suspend fun countByPlaylist(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Int {
    val _sql: String = """
        SELECT COUNT(*) FROM source_track_playlist_positions
        WHERE tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    return performSuspending(__db, true, false) { _connection ->
      CountByPlaylistBlock(_sql, this, tagSource, sourceId, tagIdAtSource)(_connection)
    }
  }

  /**
   * Deletes the visible rows of one playlist key but keeps its PENDING_REMOVAL rows. Those stay
   * for deletePendingRemovalRowsForSource or the parent-track delete methods.
   */
  public override suspend fun deleteAllForPlaylist(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        DELETE FROM source_track_playlist_positions
        WHERE tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    return performSuspending(__db, false, true) { _connection ->
      DeleteAllForPlaylistBlock(_sql, this, tagSource, sourceId, tagIdAtSource)(_connection)
    }
  }

  /**
   * Removes every position of one source track in every playlist, whatever the status.
   */
  public override suspend fun deleteBySourceTrackId(sourceTrackId: Long): Unit {
    val _sql: String = "DELETE FROM source_track_playlist_positions WHERE source_track_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      DeleteBySourceTrackIdBlock(_sql, sourceTrackId)(_connection)
    }
  }

  /**
   * Copies each position row of fromSourceTrackId to toSourceTrackId with all other columns
   * unchanged, and leaves the source rows in place. INSERT OR IGNORE skips any copy that would
   * break a constraint, for example when the target already holds a clashing row.
   */
  public override suspend fun copyPositionsToSourceTrack(fromSourceTrackId: Long, toSourceTrackId: Long): Unit {
    val _sql: String = """
        INSERT OR IGNORE INTO source_track_playlist_positions (
            source_track_id,
            tag_source,
            source_id,
            tag_id_at_source,
            position,
            added_at,
            playlist_item_id_at_source,
            status
        )
        SELECT
            ?,
            tag_source,
            source_id,
            tag_id_at_source,
            position,
            added_at,
            playlist_item_id_at_source,
            status
        FROM source_track_playlist_positions
        WHERE source_track_id = ?
    """
    // The target id is passed first because its placeholder is the first one in the SELECT list,
    // and the source id fills the WHERE placeholder. Swapping them would copy the rows the other
    // way.
    return performSuspending(__db, false, true) { _connection ->
      CopyPositionsToSourceTrackBlock(_sql, toSourceTrackId, fromSourceTrackId)(_connection)
    }
  }

  /**
   * Sets every position of one source track in one playlist to PENDING_REMOVAL, whatever its
   * current status. The rows stay in the table but drop out of the visible-status queries.
   */
  public override suspend fun markAllAsPendingRemoval(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        UPDATE source_track_playlist_positions SET status = 'PENDING_REMOVAL'
        WHERE source_track_id = ?
          AND tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
    """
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
   * Returns the rows awaiting removal in all playlists of one source. There is no ORDER BY, so the
   * order is whatever SQLite returns.
   */
  public override suspend fun getPendingRemovalRowsForSource(tagSource: SourceTypeEntity, sourceId: Long): List<SourceTrackPlaylistPositionEntity> {
    val _sql: String = """
        SELECT * FROM source_track_playlist_positions
        WHERE tag_source = ?
          AND source_id = ?
          AND status = 'PENDING_REMOVAL'
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAddedAt: Int = getColumnIndex(_stmt, "added_at")
        val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndex(_stmt, "playlist_item_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<SourceTrackPlaylistPositionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpSourceTrackId: Long = _stmt.getLong(_columnIndexOfSourceTrackId)
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpPosition: Int = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpAddedAt: Instant? = if (_columnIndexOfAddedAt == -1) null else if (_stmt.isNull(_columnIndexOfAddedAt)) null else __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfAddedAt))
          val _tmpPlaylistItemIdAtSource: String? = if (_columnIndexOfPlaylistItemIdAtSource == -1) null else if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) null else _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
          val _tmpStatus: CrossRefStatus = __CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _item: SourceTrackPlaylistPositionEntity = SourceTrackPlaylistPositionEntity(sourceTrackId = _tmpSourceTrackId, tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, position = _tmpPosition, addedAt = _tmpAddedAt, playlistItemIdAtSource = _tmpPlaylistItemIdAtSource, status = _tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Joins each PENDING_REMOVAL position of one playlist to its source track and returns that
   * track's id_at_source. Only tracks from the playlist's own source type and source id with a
   * non-empty id are kept. There is no DISTINCT, so a track placed twice yields its id twice.
   */
  public override suspend fun pendingRemovalIdsForTag(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): List<String> {
    val _sql: String = """
        SELECT st.id_at_source FROM source_track_playlist_positions p
        INNER JOIN source_tracks st ON st.id = p.source_track_id
        WHERE p.tag_source = ?
          AND p.source_id = ?
          AND p.tag_id_at_source = ?
          AND p.status = 'PENDING_REMOVAL'
          AND st.source_type = ?
          AND st.source_id = ?
          AND st.id_at_source != ''
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          // The single selected column is read by index 0 rather than by name.
          val _item: String = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every PENDING_REMOVAL row of one source across all its playlists and leaves rows in
   * other statuses alone.
   */
  public override suspend fun deletePendingRemovalRowsForSource(tagSource: SourceTypeEntity, sourceId: Long): Unit {
    val _sql: String = """
        DELETE FROM source_track_playlist_positions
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
   * Changes every PENDING_ADDITION row of one source, in all its playlists, to ACTIVE; rows in
   * other states stay as they are.
   */
  public override suspend fun promotePendingAdditionsForSource(tagSource: SourceTypeEntity, sourceId: Long): Unit {
    val _sql: String = """
        UPDATE source_track_playlist_positions SET status = 'ACTIVE'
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
   * Unlike promotePendingAdditionsForSource, this is limited to one playlist and deletes its
   * PENDING_ADDITION rows rather than activating them.
   */
  public override suspend fun deletePendingAdditionsForTag(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        DELETE FROM source_track_playlist_positions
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
   * Deletes the rows of one playlist that belong to any source track whose parent_track_id is
   * parentTrackId, in any status. The subquery resolves the parent to its source tracks, so a
   * parent with three source tracks in the playlist loses the positions of all three.
   */
  public override suspend fun deleteAllForParentTrack(parentTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        DELETE FROM source_track_playlist_positions
        WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?
          AND source_track_id IN (
              SELECT id FROM source_tracks WHERE parent_track_id = ?
          )
    """
    return performSuspending(__db, false, true) { _connection ->
      DeleteAllForParentTrackBlock(_sql, this, tagSource, sourceId, tagIdAtSource, parentTrackId)(_connection)
    }
  }

  /**
   * Parent-track form of markAllAsPendingRemoval: every position in the playlist of any source
   * track under parentTrackId becomes PENDING_REMOVAL.
   */
  public override suspend fun markAllAsPendingRemovalForParentTrack(parentTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        UPDATE source_track_playlist_positions SET status = 'PENDING_REMOVAL'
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
   * Reverses markAllAsPendingRemovalForParentTrack, but only rows now PENDING_REMOVAL go back, and
   * they all become ACTIVE. A row that was PENDING_ADDITION or SYNCED_UNAVAILABLE before it was
   * marked comes back as ACTIVE, not its earlier state.
   */
  public override suspend fun restoreAllForParentTrack(parentTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        UPDATE source_track_playlist_positions SET status = 'ACTIVE'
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
   * Removes only the PENDING_REMOVAL rows of the parent's source tracks in this playlist; visible
   * rows of the same tracks remain.
   */
  public override suspend fun deletePendingRemovalForParentTrack(parentTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        DELETE FROM source_track_playlist_positions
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
   * List form of deletePendingRemovalForParentTrack that covers all given parents with one DELETE.
   * The text is assembled at call time because the size of the inner IN list depends on the list.
   * With an empty list that IN list is empty and nothing is deleted.
   */
  public override suspend fun deletePendingRemovalForParentTracks(parentTrackIds: List<Long>, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("""
        DELETE FROM source_track_playlist_positions
        WHERE tag_source = """)
    // For two parents the finished text reads tag_source = ? AND source_id = ? AND
    // tag_id_at_source = ?, then the status and subquery lines ending in parent_track_id IN (?,?),
    // giving five placeholders in all.
    _stringBuilder.append("?")
    _stringBuilder.append(" AND source_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND tag_id_at_source = ")
    _stringBuilder.append("?")
    _stringBuilder.append("""
          AND status = 'PENDING_REMOVAL'
          AND source_track_id IN (
              SELECT id FROM source_tracks WHERE parent_track_id IN (""")
    val _inputSizeParentTrackIds300: Int = parentTrackIds.size
    appendPlaceholders(_stringBuilder, _inputSizeParentTrackIds300)
    _stringBuilder.append(""")
          )
    """)
    val _sql: String = _stringBuilder.toString()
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
        for (_item in parentTrackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks the occurrence at one position of one source track in one playlist as PENDING_REMOVAL.
   * Occurrences of the same track at other positions keep their status.
   */
  public override suspend fun markEntryAsPendingRemoval(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, position: Int): Unit {
    val _sql: String = """
        UPDATE source_track_playlist_positions SET status = 'PENDING_REMOVAL'
        WHERE source_track_id = ?
          AND tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND position = ?
    """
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
        _stmt.bindLong(_argIndex, position.toLong())
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every occurrence of one source track in one playlist, in any status.
   * DeleteBySourceTrackAndPlaylistBlock runs the statement, with this DAO instance passed along.
   */
  public override suspend fun deleteBySourceTrackAndPlaylist(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Unit {
    val _sql: String = """
        DELETE FROM source_track_playlist_positions
        WHERE source_track_id = ?
          AND tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      DeleteBySourceTrackAndPlaylistBlock(_sql, sourceTrackId, this, tagSource, sourceId, tagIdAtSource)(_connection)
    }
  }

  /**
   * Deletes the occurrence at one position, in any status; if no row sits at that position,
   * nothing is deleted.
   */
  public override suspend fun deleteEntryByPosition(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, position: Int): Unit {
    val _sql: String = """
        DELETE FROM source_track_playlist_positions
        WHERE source_track_id = ?
          AND tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND position = ?
    """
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
        _stmt.bindLong(_argIndex, position.toLong())
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves an occurrence from oldPosition to newPosition by rewriting its position column. Matching
   * is on oldPosition, so for oldPosition 3 and newPosition 8 the row stored at 3 becomes 8. If no
   * row is at 3 any more, the call changes nothing.
   */
  public override suspend fun updatePosition(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, oldPosition: Int, newPosition: Int): Unit {
    val _sql: String = """
        UPDATE source_track_playlist_positions
        SET position = ?
        WHERE source_track_id = ?
          AND tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND position = ?
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // newPosition is bound first because the SET placeholder comes before the WHERE
        // placeholders, and oldPosition fills the last one.
        _stmt.bindLong(_argIndex, newPosition.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, sourceTrackId)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        _stmt.bindLong(_argIndex, oldPosition.toLong())
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets added_at on the occurrenceIndex-th visible occurrence, counting from 0, of a source track
   * in a playlist. The subquery sorts that track's visible positions and picks one with LIMIT 1
   * OFFSET occurrenceIndex. The UPDATE then changes every row of the track and playlist at that
   * position, in any status. Visible positions 2, 6, 9 and index 1 pick 6. An index past the end
   * makes the subquery NULL, and nothing is updated.
   */
  public override suspend fun updateAddedAtByOccurrence(sourceTrackId: Long, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, addedAt: Instant?, occurrenceIndex: Int): Unit {
    val _sql: String = """
        UPDATE source_track_playlist_positions
        SET added_at = ?
        WHERE source_track_id = ?
          AND tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND position = (
              SELECT position FROM source_track_playlist_positions
              WHERE source_track_id = ?
                AND tag_source = ?
                AND source_id = ?
                AND tag_id_at_source = ?
                AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
              ORDER BY position ASC
              LIMIT 1 OFFSET ?
          )
    """
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp_597: Long? = __converters.instantToLong(addedAt)
        if (_tmp_597 == null) { _stmt.bindNull(_argIndex) } else { _stmt.bindLong(_argIndex, _tmp_597) }
        _argIndex++
        _stmt.bindLong(_argIndex, sourceTrackId)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        // The track and playlist values are bound again for the subquery's own four placeholders,
        // and occurrenceIndex then fills the OFFSET.
        _argIndex++
        _stmt.bindLong(_argIndex, sourceTrackId)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        _stmt.bindLong(_argIndex, occurrenceIndex.toLong())
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of visible rows in one playlist whose source track comes from the playlist's
   * own source type and source id and has a non-empty id_at_source. Tracks from other sources, or
   * with an empty id, are not counted.
   */
  public override fun observeAvailableCount(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Flow<Int> {
    val _sql: String = """
        SELECT COUNT(*) FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        WHERE stpp.tag_source = ? AND stpp.source_id = ?
          AND stpp.tag_id_at_source = ?
          AND st.source_type = ?
          AND st.source_id = ?
          AND st.id_at_source != ''
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    // Both listed tables are watched, so the count is recomputed when a row in either changes. The
    // false flag runs each evaluation outside a transaction.
    return createFlow(__db, false, arrayOf("source_track_playlist_positions", "source_tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        val _result: Int
        // COUNT(*) without GROUP BY returns one row, so the 0 fallback only covers a step that
        // yields no row.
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
   * Emits the number of visible rows of one playlist without checking the source track, so it can
   * exceed observeAvailableCount for the same key. Only this table is watched, since the query
   * reads only this table.
   */
  public override fun observeTotalCount(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Flow<Int> {
    val _sql: String = """
        SELECT COUNT(*) FROM source_track_playlist_positions
        WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    return createFlow(__db, false, arrayOf("source_track_playlist_positions")) { _connection ->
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
   * Emits how many distinct parent tracks have a visible position in any playlist of the given
   * link group, matched to tags on the full playlist key. A parent placed in two linked playlists,
   * or twice in one, counts once, and COUNT(DISTINCT) skips NULL parent ids.
   */
  public override fun observeLinkedUnionCount(linkGroupId: Long): Flow<Int> {
    val _sql: String = """
        SELECT COUNT(DISTINCT st.parent_track_id)
        FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        INNER JOIN tags t
            ON stpp.tag_source = t.tag_source
            AND stpp.source_id = t.source_id
            AND stpp.tag_id_at_source = t.tag_id_at_source
        WHERE t.link_group_id = ?
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """
    // All three joined tables are watched, so a change to a tag's link group also refreshes the
    // count.
    return createFlow(__db, false, arrayOf("source_track_playlist_positions", "source_tracks", "tags")) { _connection ->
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
   * Lists the visible entries of one playlist with their source track details, ordered by
   * position. playlistOrderRank is the row number in that order starting at 1, so positions 0, 5,
   * 9 get ranks 1, 2, 3 despite the gaps. membershipStatus takes a non-null status from
   * source_track_tags and otherwise falls back to this table's status.
   */
  public override suspend fun getPlaylistEntriesWithTrack(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): List<PlaylistEntryRow> {
    val _sql: String = """
        SELECT
            st.parent_track_id AS parentTrackId,
            stpp.source_track_id AS sourceTrackId,
            st.source_type AS trackSourceType,
            st.source_id AS trackSourceId,
            st.id_at_source AS idAtSource,
            stpp.playlist_item_id_at_source AS playlistItemIdAtSource,
            stpp.position AS position,
            ROW_NUMBER() OVER (ORDER BY stpp.position ASC) AS playlistOrderRank,
            stpp.added_at AS addedAt,
            stpp.tag_source AS tagSource,
            stpp.source_id AS sourceId,
            stpp.tag_id_at_source AS tagIdAtSource,
            COALESCE(stt.status, stpp.status) AS membershipStatus
        FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        LEFT JOIN source_track_tags stt
            ON stt.source_track_id = stpp.source_track_id
            AND stt.tag_source = stpp.tag_source
            AND stt.source_id = stpp.source_id
            AND stt.tag_id_at_source = stpp.tag_id_at_source
        WHERE stpp.tag_source = ?
          AND stpp.source_id = ?
          AND stpp.tag_id_at_source = ?
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY stpp.position ASC
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parentTrackId")
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "sourceTrackId")
        val _columnIndexOfTrackSourceType: Int = getColumnIndexOrThrow(_stmt, "trackSourceType")
        val _columnIndexOfTrackSourceId: Int = getColumnIndexOrThrow(_stmt, "trackSourceId")
        val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "idAtSource")
        val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndex(_stmt, "playlistItemIdAtSource")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAddedAt: Int = getColumnIndex(_stmt, "addedAt")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tagSource")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tagIdAtSource")
        val _columnIndexOfPlaylistOrderRank: Int = getColumnIndexOrThrow(_stmt, "playlistOrderRank")
        val _columnIndexOfMembershipStatus: Int = getColumnIndexOrThrow(_stmt, "membershipStatus")
        val _result: MutableList<PlaylistEntryRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpParentTrackId: Long = _stmt.getLong(_columnIndexOfParentTrackId)
          val _tmpSourceTrackId: Long = _stmt.getLong(_columnIndexOfSourceTrackId)
          val _tmpTrackSourceType: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTrackSourceType))
          val _tmpTrackSourceId: Long = _stmt.getLong(_columnIndexOfTrackSourceId)
          val _tmpIdAtSource: String = _stmt.getText(_columnIndexOfIdAtSource)
          val _tmpPlaylistItemIdAtSource: String? = if (_columnIndexOfPlaylistItemIdAtSource == -1) null else if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) null else _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
          val _tmpPosition: Int = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpAddedAt: Instant? = if (_columnIndexOfAddedAt == -1) null else if (_stmt.isNull(_columnIndexOfAddedAt)) null else __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfAddedAt))
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpPlaylistOrderRank: Int = _stmt.getLong(_columnIndexOfPlaylistOrderRank).toInt()
          // membershipStatus goes through the same enum parsing as the status column, so unknown
          // text from either table throws.
          val _tmpMembershipStatus: CrossRefStatus = __CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfMembershipStatus))
          val _item: PlaylistEntryRow = PlaylistEntryRow(parentTrackId = _tmpParentTrackId, sourceTrackId = _tmpSourceTrackId, trackSourceType = _tmpTrackSourceType, trackSourceId = _tmpTrackSourceId, idAtSource = _tmpIdAtSource, playlistItemIdAtSource = _tmpPlaylistItemIdAtSource, position = _tmpPosition, addedAt = _tmpAddedAt, tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, playlistOrderRank = _tmpPlaylistOrderRank, membershipStatus = _tmpMembershipStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the occurrenceIndex-th visible row (counting from 0), by position, among the source
   * tracks of one parent in one playlist, or null when there are fewer rows. When idAtSource is
   * empty the first test in the parentheses holds and every source track of the parent qualifies;
   * otherwise only tracks whose id_at_source equals it. Positions 1, 4, 7 and index 2 give the row
   * at 7.
   */
  public override suspend fun getOccurrencePositionByParentTrack(parentTrackId: Long, idAtSource: String, tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, occurrenceIndex: Int): SourceTrackPlaylistPositionEntity? {
    val _sql: String = """
        SELECT stpp.* FROM source_track_playlist_positions stpp
        WHERE stpp.tag_source = ?
          AND stpp.source_id = ?
          AND stpp.tag_id_at_source = ?
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
          AND stpp.source_track_id IN (
              SELECT id FROM source_tracks
              WHERE parent_track_id = ?
                AND (? = '' OR id_at_source = ?)
          )
        ORDER BY stpp.position ASC
        LIMIT 1 OFFSET ?
    """
    return performSuspending(__db, true, false) { _connection ->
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
        // idAtSource is bound twice: once for the emptiness test and once for the equality test.
        _argIndex++
        _stmt.bindText(_argIndex, idAtSource)
        _argIndex++
        _stmt.bindText(_argIndex, idAtSource)
        _argIndex++
        _stmt.bindLong(_argIndex, occurrenceIndex.toLong())
        _argIndex++
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "source_track_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAddedAt: Int = getColumnIndex(_stmt, "added_at")
        val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndex(_stmt, "playlist_item_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: SourceTrackPlaylistPositionEntity?
        if (_stmt.step()) {
          val _tmpSourceTrackId: Long = _stmt.getLong(_columnIndexOfSourceTrackId)
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpPosition: Int = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpAddedAt: Instant? = if (_columnIndexOfAddedAt == -1) null else if (_stmt.isNull(_columnIndexOfAddedAt)) null else __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfAddedAt))
          val _tmpPlaylistItemIdAtSource: String? = if (_columnIndexOfPlaylistItemIdAtSource == -1) null else if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) null else _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
          val _tmpStatus: CrossRefStatus = __CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          _result = SourceTrackPlaylistPositionEntity(sourceTrackId = _tmpSourceTrackId, tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, position = _tmpPosition, addedAt = _tmpAddedAt, playlistItemIdAtSource = _tmpPlaylistItemIdAtSource, status = _tmpStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the largest visible position below anchorPosition in one playlist, skipping the one
   * row named by excludeSourceTrackId and excludePosition, or null when there is none. With
   * positions 2, 5, 9, anchor 9 and the row at 5 excluded, the result is 2.
   */
  public override suspend fun getPositionBeforeExcluding(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, anchorPosition: Int, excludeSourceTrackId: Long, excludePosition: Int): Int? {
    val _sql: String = """
        SELECT position FROM source_track_playlist_positions
        WHERE tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
          AND position < ?
          AND NOT (source_track_id = ? AND position = ?)
        ORDER BY position DESC
        LIMIT 1
    """
    return performSuspending(__db, true, false) { _connection ->
      positionBeforeExcluding(_connection, _sql, tagSource, sourceId, tagIdAtSource, anchorPosition, excludeSourceTrackId, excludePosition)
    }
  }

  /**
   * Like getPositionBeforeExcluding but with no anchor: returns the largest visible position apart
   * from the excluded row, or null if no other row exists. With positions 0, 3, 8 and the row at 8
   * excluded, the result is 3.
   */
  public override suspend fun getLastPositionExcluding(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, excludeSourceTrackId: Long, excludePosition: Int): Int? {
    val _sql: String = """
        SELECT position FROM source_track_playlist_positions
        WHERE tag_source = ?
          AND source_id = ?
          AND tag_id_at_source = ?
          AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
          AND NOT (source_track_id = ? AND position = ?)
        ORDER BY position DESC
        LIMIT 1
    """
    return performSuspending(__db, true, false) { _connection ->
      queryLastPositionExcluding(_connection, _sql, this, tagSource, sourceId, tagIdAtSource, excludeSourceTrackId, excludePosition)
    }
  }

  /**
   * Paged form of getPlaylistEntriesWithTrack with the same columns and filters. SQLite computes
   * ROW_NUMBER over the whole filtered playlist before LIMIT and OFFSET apply, so the rank keeps
   * counting across pages: with limit 50 and offset 50, the first row has rank 51.
   */
  public override suspend fun getPlaylistTracksPage(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String, limit: Int, offset: Int): List<PlaylistEntryRow> {
    val _sql: String = """
        SELECT
            st.parent_track_id AS parentTrackId,
            stpp.source_track_id AS sourceTrackId,
            st.source_type AS trackSourceType,
            st.source_id AS trackSourceId,
            st.id_at_source AS idAtSource,
            stpp.playlist_item_id_at_source AS playlistItemIdAtSource,
            stpp.position AS position,
            ROW_NUMBER() OVER (ORDER BY stpp.position ASC) AS playlistOrderRank,
            stpp.added_at AS addedAt,
            stpp.tag_source AS tagSource,
            stpp.source_id AS sourceId,
            stpp.tag_id_at_source AS tagIdAtSource,
            COALESCE(stt.status, stpp.status) AS membershipStatus
        FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        LEFT JOIN source_track_tags stt
            ON stt.source_track_id = stpp.source_track_id
            AND stt.tag_source = stpp.tag_source
            AND stt.source_id = stpp.source_id
            AND stt.tag_id_at_source = stpp.tag_id_at_source
        WHERE stpp.tag_source = ?
          AND stpp.source_id = ?
          AND stpp.tag_id_at_source = ?
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY stpp.position ASC
        LIMIT ? OFFSET ?
    """
    return performSuspending(__db, true, false) { _connection ->
      playlistTracksPage(_connection, _sql, tagSource, sourceId, tagIdAtSource, limit, offset)
    }
  }

  /**
   * Runs SQL supplied by the caller on a read-only connection. Only the text is read here, and the
   * whole query object is handed to playlistTracksPageRaw along with it.
   */
  public override suspend fun getPlaylistTracksPageRaw(query: RoomRawQuery): List<PlaylistEntryRow> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      playlistTracksPageRaw(_connection, _sql, query)
    }
  }

  /**
   * Counts with SQL supplied by the caller, read-only, and returns the count as an Int.
   */
  public override suspend fun countPlaylistTracksRaw(query: RoomRawQuery): Int {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      CountPlaylistTracksRawBlock(_sql, query)(_connection)
    }
  }

  /**
   * Reads occurrence keys with SQL supplied by the caller into PlaylistOccurrenceRow values,
   * read-only.
   */
  public override suspend fun getPlaylistOccurrenceKeysRaw(query: RoomRawQuery): List<PlaylistOccurrenceRow> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      playlistOccurrenceKeysRaw(_connection, _sql, query)
    }
  }

  /**
   * Returns id_at_source, source track id and added time for each position in one playlist that
   * has an added time. It keeps only source tracks from trackSourceType and trackSourceId, which
   * are given apart from the playlist's own source. Status is not filtered, so PENDING_REMOVAL
   * rows are included.
   */
  public override suspend fun getAddedAtsOnSourceTracks(tagSource: SourceTypeEntity, tagSourceId: Long, tagIdAtSource: String, trackSourceType: SourceTypeEntity, trackSourceId: Long): List<SourceTrackAddedAtRow> {
    val _sql: String = """
        SELECT st.id_at_source AS idAtSource, stpp.source_track_id AS sourceTrackId, stpp.added_at AS addedAt
        FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        WHERE stpp.tag_source = ?
          AND stpp.source_id = ?
          AND stpp.tag_id_at_source = ?
          AND stpp.added_at IS NOT NULL
          AND st.source_type = ?
          AND st.source_id = ?
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, tagSourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(trackSourceType))
        _argIndex++
        _stmt.bindLong(_argIndex, trackSourceId)
        _argIndex++
        val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "idAtSource")
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "sourceTrackId")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<SourceTrackAddedAtRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpIdAtSource: String = _stmt.getText(_columnIndexOfIdAtSource)
          val _tmpSourceTrackId: Long = _stmt.getLong(_columnIndexOfSourceTrackId)
          // The SQL keeps NULL added_at out, so the stored value is always a number; the non-null
          // assertion then depends on the converter returning an Instant for it.
          val _tmpAddedAt: Instant = __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfAddedAt))!!
          val _item: SourceTrackAddedAtRow = SourceTrackAddedAtRow(idAtSource = _tmpIdAtSource, sourceTrackId = _tmpSourceTrackId, addedAt = _tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Observable form of getPlaylistEntriesWithTrack with the same SQL and mapping; it emits a new
   * list when any of the three watched tables changes.
   */
  public override fun observePlaylistEntriesWithTrack(tagSource: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Flow<List<PlaylistEntryRow>> {
    val _sql: String = """
        SELECT
            st.parent_track_id AS parentTrackId,
            stpp.source_track_id AS sourceTrackId,
            st.source_type AS trackSourceType,
            st.source_id AS trackSourceId,
            st.id_at_source AS idAtSource,
            stpp.playlist_item_id_at_source AS playlistItemIdAtSource,
            stpp.position AS position,
            ROW_NUMBER() OVER (ORDER BY stpp.position ASC) AS playlistOrderRank,
            stpp.added_at AS addedAt,
            stpp.tag_source AS tagSource,
            stpp.source_id AS sourceId,
            stpp.tag_id_at_source AS tagIdAtSource,
            COALESCE(stt.status, stpp.status) AS membershipStatus
        FROM source_track_playlist_positions stpp
        INNER JOIN source_tracks st ON st.id = stpp.source_track_id
        LEFT JOIN source_track_tags stt
            ON stt.source_track_id = stpp.source_track_id
            AND stt.tag_source = stpp.tag_source
            AND stt.source_id = stpp.source_id
            AND stt.tag_id_at_source = stpp.tag_id_at_source
        WHERE stpp.tag_source = ?
          AND stpp.source_id = ?
          AND stpp.tag_id_at_source = ?
          AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        ORDER BY stpp.position ASC
    """
    // source_track_tags is watched as well because membershipStatus reads its status.
    return createFlow(__db, false, arrayOf("source_track_playlist_positions", "source_tracks", "source_track_tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex++
        val _columnIndexOfParentTrackId: Int = getColumnIndexOrThrow(_stmt, "parentTrackId")
        val _columnIndexOfSourceTrackId: Int = getColumnIndexOrThrow(_stmt, "sourceTrackId")
        val _columnIndexOfTrackSourceType: Int = getColumnIndexOrThrow(_stmt, "trackSourceType")
        val _columnIndexOfTrackSourceId: Int = getColumnIndexOrThrow(_stmt, "trackSourceId")
        val _columnIndexOfIdAtSource: Int = getColumnIndexOrThrow(_stmt, "idAtSource")
        val _columnIndexOfPlaylistItemIdAtSource: Int = getColumnIndex(_stmt, "playlistItemIdAtSource")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAddedAt: Int = getColumnIndex(_stmt, "addedAt")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tagSource")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tagIdAtSource")
        val _columnIndexOfPlaylistOrderRank: Int = getColumnIndexOrThrow(_stmt, "playlistOrderRank")
        val _columnIndexOfMembershipStatus: Int = getColumnIndexOrThrow(_stmt, "membershipStatus")
        val _result: MutableList<PlaylistEntryRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpParentTrackId: Long = _stmt.getLong(_columnIndexOfParentTrackId)
          val _tmpSourceTrackId: Long = _stmt.getLong(_columnIndexOfSourceTrackId)
          val _tmpTrackSourceType: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTrackSourceType))
          val _tmpTrackSourceId: Long = _stmt.getLong(_columnIndexOfTrackSourceId)
          val _tmpIdAtSource: String = _stmt.getText(_columnIndexOfIdAtSource)
          val _tmpPlaylistItemIdAtSource: String? = if (_columnIndexOfPlaylistItemIdAtSource == -1) null else if (_stmt.isNull(_columnIndexOfPlaylistItemIdAtSource)) null else _stmt.getText(_columnIndexOfPlaylistItemIdAtSource)
          val _tmpPosition: Int = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpAddedAt: Instant? = if (_columnIndexOfAddedAt == -1) null else if (_stmt.isNull(_columnIndexOfAddedAt)) null else __converters.fromLongToInstant(_stmt.getLong(_columnIndexOfAddedAt))
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpPlaylistOrderRank: Int = _stmt.getLong(_columnIndexOfPlaylistOrderRank).toInt()
          val _tmpMembershipStatus: CrossRefStatus = __CrossRefStatus_stringToEnum(_stmt.getText(_columnIndexOfMembershipStatus))
          val _item: PlaylistEntryRow = PlaylistEntryRow(parentTrackId = _tmpParentTrackId, sourceTrackId = _tmpSourceTrackId, trackSourceType = _tmpTrackSourceType, trackSourceId = _tmpTrackSourceId, idAtSource = _tmpIdAtSource, playlistItemIdAtSource = _tmpPlaylistItemIdAtSource, position = _tmpPosition, addedAt = _tmpAddedAt, tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, playlistOrderRank = _tmpPlaylistOrderRank, membershipStatus = _tmpMembershipStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps each status to its constant name. The when has no else branch, so a new CrossRefStatus
   * constant fails compilation here until it is mapped.
   */
  internal fun __CrossRefStatus_enumToString(_value: CrossRefStatus): String = when (_value) {
    CrossRefStatus.ACTIVE -> "ACTIVE"
    CrossRefStatus.PENDING_ADDITION -> "PENDING_ADDITION"
    CrossRefStatus.PENDING_REMOVAL -> "PENDING_REMOVAL"
    CrossRefStatus.SYNCED_UNAVAILABLE -> "SYNCED_UNAVAILABLE"
  }

  /**
   * Reverse of __CrossRefStatus_enumToString. Any other text, including a different letter case,
   * throws IllegalArgumentException naming the value.
   */
  internal fun __CrossRefStatus_stringToEnum(_value: String): CrossRefStatus = when (_value) {
    "ACTIVE" -> CrossRefStatus.ACTIVE
    "PENDING_ADDITION" -> CrossRefStatus.PENDING_ADDITION
    "PENDING_REMOVAL" -> CrossRefStatus.PENDING_REMOVAL
    "SYNCED_UNAVAILABLE" -> CrossRefStatus.SYNCED_UNAVAILABLE
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Both functions return empty lists; this DAO converts its values through its own Converters
   * field and its two status functions.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
