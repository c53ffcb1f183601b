/*
 * Stores and reads folder rows of the library_folders table for one source, identified by a source
 * type and a numeric source id, through Room statements built on the SQLite driver API. Each row
 * maps to a LibraryFolderEntity, and one shared Converters instance turns the source enum into
 * text and timestamps into numbers in both directions. Writes go through an insert-or-replace
 * adapter or through UPDATE and DELETE statements that change status or remove rows. Reads either
 * return active folders in display order, look one folder up by its id at the source, page through
 * all rows for backup, or walk the folder tree recursively to collect tag ids. Folders are retired
 * by setting status to 'Inactive' rather than deleting them, and most reads filter on status =
 * 'Active'.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.LibraryFolderEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.reflect.KClass
import kotlin.time.Instant
import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL", "UNREACHABLE_CODE", "LOCAL_VARIABLE_EVENTUAL_INITIALIZATION",
    "MemberVisibilityCanBePrivate", "OPT_IN_USAGE_ERROR", "RedundantVisibilityModifier",
    "RemoveRedundantBackticks", "VARIABLE_IS_NEVER_USED", "ClassName", "unused")
/**
 * Implements LibraryFolderDao over the RoomDatabase passed in; every public method opens its own
 * connection through performSuspending or createFlow, so calls share no statement state and may
 * run independently.
 */
public class LibraryFolderDao_Impl(
    __db: RoomDatabase,
) : LibraryFolderDao {
  /**
   * Database that every query and write is issued against; assigned once in init and never
   * replaced.
   */
  internal val __db: RoomDatabase

  /**
   * Reusable insert adapter built in init; upsertAll hands it whole lists, and it binds each
   * entity with the bind method below.
   */
  private val __insertAdapterOfLibraryFolderEntity: EntityInsertAdapter<LibraryFolderEntity>

  /**
   * Single converter instance used both by the insert adapter and by every query, so enum text and
   * timestamp numbers stay symmetric between writing and reading.
   */
  internal val __converters: Converters = Converters()
  init {
    this.__db = __db
    // The adapter needs __converters, which is initialised in its declaration before this init
    // block runs, so bind can call it safely.
    this.__insertAdapterOfLibraryFolderEntity = object : EntityInsertAdapter<LibraryFolderEntity>() {
      // INSERT OR REPLACE means a row that collides with an existing row on a uniqueness
      // constraint replaces that row instead of failing; the ten placeholders follow the column
      // order listed here, and bind must fill them in the same order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `library_folders` (`source_type`,`source_id`,`folder_id_at_source`,`name`,`parent_folder_id_at_source`,`position`,`kind`,`status`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibraryFolderEntity) {
        // Parameter 1 takes the source enum as text, the same form every WHERE source_type = ?
        // clause in this class binds, so inserted rows match later lookups.
        statement.bindText(1, __converters.fromSourceEnumToString(entity.sourceType))
        statement.bindLong(2, entity.sourceId)
        statement.bindText(3, entity.folderIdAtSource)
        statement.bindText(4, entity.name)
        // Parent folder id is optional: a null means a top-level folder and is written as SQL NULL
        // rather than as text.
        val _tmpParentFolderIdAtSource: String? = entity.parentFolderIdAtSource
        if (_tmpParentFolderIdAtSource == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpParentFolderIdAtSource)
        }
        // Position is held as an Int on the entity but bound as a Long, since SQLite integers are
        // 64-bit.
        statement.bindLong(6, entity.position.toLong())
        statement.bindText(7, entity.kind)
        statement.bindText(8, entity.status)
        // Timestamps go through instantToLong; if the converter yields null the column is written
        // as NULL, which the readers below refuse when they load the row back.
        val _tmp: Long? = __converters.instantToLong(entity.createdAt)
        if (_tmp == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmp)
        }
        val _tmp_1: Long? = __converters.instantToLong(entity.updatedAt)
        if (_tmp_1 == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmp_1)
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction, so a list of many folders is inserted as one unit; an
   * empty list inserts nothing.
   */
  public override suspend fun upsertAll(folders: List<LibraryFolderEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLibraryFolderEntity.insert(_connection, folders)
  }

  /**
   * Returns a Flow that re-runs the query and emits a fresh list whenever library_folders changes,
   * so collectors see updates after upsertAll, markInactiveExcept or deleteAllForSource.
   */
  public override fun observeForSource(sourceType: SourceTypeEntity, sourceId: Long): Flow<List<LibraryFolderEntity>> {
    // Only active folders are returned, sorted by position and then by name ignoring case, so two
    // folders both at position 0 named "beta" and "Alpha" come out as Alpha, beta.
    val _sql: String = """
        |
        |        SELECT * FROM library_folders
        |        WHERE source_type = ? AND source_id = ?
        |          AND status = 'Active'
        |        ORDER BY position ASC, name COLLATE NOCASE ASC
        |        
        """.trimMargin()
    // The table list names only library_folders, so changes to other tables do not trigger a new
    // emission.
    return createFlow(__db, false, arrayOf("library_folders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // Arguments bind in placeholder order: 1 is the source type text, 2 the numeric source id.
      _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
      _argIndex = 2
      _stmt.bindLong(_argIndex, sourceId)
      // The finally block closes the statement even when column lookup or row mapping throws, so
      // each emission releases its statement.
      try {
        // Columns are found by name rather than by position, and a missing column throws before
        // any row is read.
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt, "folder_id_at_source")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt, "parent_folder_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        // An empty list is emitted when the source has no active folders.
        val _result: MutableList<LibraryFolderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LibraryFolderEntity
          val _tmpSourceType: SourceTypeEntity
          // The stored text is turned back into the enum with the converter inverse to the one
          // used when binding.
          _tmpSourceType = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfSourceType))
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpFolderIdAtSource: String
          _tmpFolderIdAtSource = _stmt.getText(_columnIndexOfFolderIdAtSource)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpParentFolderIdAtSource: String?
          if (_stmt.isNull(_columnIndexOfParentFolderIdAtSource)) {
            _tmpParentFolderIdAtSource = null
          } else {
            _tmpParentFolderIdAtSource = _stmt.getText(_columnIndexOfParentFolderIdAtSource)
          }
          val _tmpPosition: Int
          // Narrows the stored 64-bit integer to Int to fit the entity's position field.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Instant
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          // A NULL column or a converter returning null both lead to the error below, so every
          // loaded row must carry a creation time.
          val _tmp_1: Instant? = __converters.fromLongToInstant(_tmp)
          // error throws IllegalStateException, which aborts the whole query rather than skipping
          // the bad row.
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_1
          }
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmp_3: Instant? = __converters.fromLongToInstant(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpUpdatedAt = _tmp_3
          }
          // Constructor arguments follow the entity's field order, matching the column order of
          // the insert statement.
          _item = LibraryFolderEntity(_tmpSourceType,_tmpSourceId,_tmpFolderIdAtSource,_tmpName,_tmpParentFolderIdAtSource,_tmpPosition,_tmpKind,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // The list is returned as the block's value and becomes the emitted element.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeForSource: same filter and ordering, but read once on a read-only
   * connection without a transaction.
   */
  public override suspend fun getForSource(sourceType: SourceTypeEntity, sourceId: Long): List<LibraryFolderEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM library_folders
        |        WHERE source_type = ? AND source_id = ?
        |          AND status = 'Active'
        |        ORDER BY position ASC, name COLLATE NOCASE ASC
        |        
        """.trimMargin()
    // Flags ask for a read-only connection with no transaction, as for every other query in this
    // class.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
      _argIndex = 2
      _stmt.bindLong(_argIndex, sourceId)
      try {
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt, "folder_id_at_source")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt, "parent_folder_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<LibraryFolderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LibraryFolderEntity
          val _tmpSourceType: SourceTypeEntity
          _tmpSourceType = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfSourceType))
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpFolderIdAtSource: String
          _tmpFolderIdAtSource = _stmt.getText(_columnIndexOfFolderIdAtSource)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpParentFolderIdAtSource: String?
          if (_stmt.isNull(_columnIndexOfParentFolderIdAtSource)) {
            _tmpParentFolderIdAtSource = null
          } else {
            _tmpParentFolderIdAtSource = _stmt.getText(_columnIndexOfParentFolderIdAtSource)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Instant
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmp_1: Instant? = __converters.fromLongToInstant(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_1
          }
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmp_3: Instant? = __converters.fromLongToInstant(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpUpdatedAt = _tmp_3
          }
          _item = LibraryFolderEntity(_tmpSourceType,_tmpSourceId,_tmpFolderIdAtSource,_tmpName,_tmpParentFolderIdAtSource,_tmpPosition,_tmpKind,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns ids of tags with has_order = 1 whose parent folder is the given folder or any active
   * descendant of it.
   */
  public override suspend fun getOrderedTagIdsUnderFolder(
    sourceType: SourceTypeEntity,
    sourceId: Long,
    folderIdAtSource: String,
  ): List<String> {
    // The recursive CTE starts at the given folder only if it is active, then repeatedly adds
    // active folders whose parent is already in the set; for A (active) with child B (active) and
    // grandchild C (inactive), descendants is {A, B}, so tags in C and anything below C are left
    // out, and an inactive or unknown start folder gives an empty result.
    val _sql: String = """
        |
        |        WITH RECURSIVE descendants(folder_id) AS (
        |            SELECT folder_id_at_source FROM library_folders
        |            WHERE source_type = ? AND source_id = ?
        |              AND folder_id_at_source = ?
        |              AND status = 'Active'
        |            UNION ALL
        |            SELECT lf.folder_id_at_source FROM library_folders lf
        |            JOIN descendants d ON lf.parent_folder_id_at_source = d.folder_id
        |            WHERE lf.source_type = ? AND lf.source_id = ?
        |              AND lf.status = 'Active'
        |        )
        |        SELECT t.tag_id_at_source FROM tags t
        |        WHERE t.tag_source = ? AND t.source_id = ?
        |          AND t.has_order = 1
        |          AND t.parent_folder_id_at_source IN (SELECT folder_id FROM descendants)
        |        
        """.trimMargin()
    // Query execution and row reading are delegated to orderedTagIdsUnderFolder, which receives
    // the connection, this SQL text and the three arguments.
    return performSuspending(__db, true, false) { _connection ->
      orderedTagIdsUnderFolder(_connection, _sql, sourceType, sourceId, folderIdAtSource)
    }
  }

  /**
   * Same folder walk as getOrderedTagIdsUnderFolder, but selects tags whose type is 'Playlist'
   * instead of filtering on has_order.
   */
  public override suspend fun getLegacyPlaylistTagIdsUnderFolder(
    sourceType: SourceTypeEntity,
    sourceId: Long,
    folderIdAtSource: String,
  ): List<String> {
    // The tags table is matched on tag_source rather than source_type, and it is bound with the
    // same converted enum text as the folder filters.
    val _sql: String = """
        |
        |        WITH RECURSIVE descendants(folder_id) AS (
        |            SELECT folder_id_at_source FROM library_folders
        |            WHERE source_type = ? AND source_id = ?
        |              AND folder_id_at_source = ?
        |              AND status = 'Active'
        |            UNION ALL
        |            SELECT lf.folder_id_at_source FROM library_folders lf
        |            JOIN descendants d ON lf.parent_folder_id_at_source = d.folder_id
        |            WHERE lf.source_type = ? AND lf.source_id = ?
        |              AND lf.status = 'Active'
        |        )
        |        SELECT t.tag_id_at_source FROM tags t
        |        WHERE t.tag_source = ? AND t.source_id = ?
        |          AND t.type = 'Playlist'
        |          AND t.parent_folder_id_at_source IN (SELECT folder_id FROM descendants)
        |        
        """.trimMargin()
    // No ORDER BY is given, so callers must not rely on the order of returned ids.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Seven placeholders are bound: 1 to 3 select the start folder, 4 and 5 restrict the
      // recursive step to the same source, and 6 and 7 restrict the tags; the source pair is
      // repeated because each placeholder takes its own value.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
      _argIndex = 2
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 3
      _stmt.bindText(_argIndex, folderIdAtSource)
      _argIndex = 4
      _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
      _argIndex = 5
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 6
      _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
      _argIndex = 7
      _stmt.bindLong(_argIndex, sourceId)
      // Statement is closed in finally whether stepping succeeds or throws.
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so it is read by index 0 rather than by name.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counterpart of getOrderedTagIdsUnderFolder selecting tags with has_order = 0 under the same
   * active descendant set.
   */
  public override suspend fun getUnorderedTagIdsUnderFolder(
    sourceType: SourceTypeEntity,
    sourceId: Long,
    folderIdAtSource: String,
  ): List<String> {
    // Apart from the has_order test, this text matches the ordered variant, so both methods split
    // the tags under one folder tree by that flag.
    val _sql: String = """
        |
        |        WITH RECURSIVE descendants(folder_id) AS (
        |            SELECT folder_id_at_source FROM library_folders
        |            WHERE source_type = ? AND source_id = ?
        |              AND folder_id_at_source = ?
        |              AND status = 'Active'
        |            UNION ALL
        |            SELECT lf.folder_id_at_source FROM library_folders lf
        |            JOIN descendants d ON lf.parent_folder_id_at_source = d.folder_id
        |            WHERE lf.source_type = ? AND lf.source_id = ?
        |              AND lf.status = 'Active'
        |        )
        |        SELECT t.tag_id_at_source FROM tags t
        |        WHERE t.tag_source = ? AND t.source_id = ?
        |          AND t.has_order = 0
        |          AND t.parent_folder_id_at_source IN (SELECT folder_id FROM descendants)
        |        
        """.trimMargin()
    // Delegates to unorderedTagIdsUnderFolder with the connection, this SQL text and the three
    // arguments.
    return performSuspending(__db, true, false) { _connection ->
      unorderedTagIdsUnderFolder(_connection, _sql, sourceType, sourceId, folderIdAtSource)
    }
  }

  /**
   * Same folder walk, selecting tags whose type is 'Tag'.
   */
  public override suspend fun getLegacyTagIdsUnderFolder(
    sourceType: SourceTypeEntity,
    sourceId: Long,
    folderIdAtSource: String,
  ): List<String> {
    // Differs from the playlist variant only in the t.type comparison, so each tag row under the
    // tree can match at most one of the two.
    val _sql: String = """
        |
        |        WITH RECURSIVE descendants(folder_id) AS (
        |            SELECT folder_id_at_source FROM library_folders
        |            WHERE source_type = ? AND source_id = ?
        |              AND folder_id_at_source = ?
        |              AND status = 'Active'
        |            UNION ALL
        |            SELECT lf.folder_id_at_source FROM library_folders lf
        |            JOIN descendants d ON lf.parent_folder_id_at_source = d.folder_id
        |            WHERE lf.source_type = ? AND lf.source_id = ?
        |              AND lf.status = 'Active'
        |        )
        |        SELECT t.tag_id_at_source FROM tags t
        |        WHERE t.tag_source = ? AND t.source_id = ?
        |          AND t.type = 'Tag'
        |          AND t.parent_folder_id_at_source IN (SELECT folder_id FROM descendants)
        |        
        """.trimMargin()
    // Delegates to legacyTagIdsUnderFolder with the connection, this SQL text and the three
    // arguments.
    return performSuspending(__db, true, false) { _connection ->
      legacyTagIdsUnderFolder(_connection, _sql, sourceType, sourceId, folderIdAtSource)
    }
  }

  /**
   * Looks up one folder by its source and its id at the source, returning null when no row
   * matches.
   */
  public override suspend fun getByIdAtSource(
    sourceType: SourceTypeEntity,
    sourceId: Long,
    folderIdAtSource: String,
  ): LibraryFolderEntity? {
    // Unlike the list queries this has no status filter, so an inactive folder is still returned;
    // LIMIT 1 keeps only the first match if several rows share the key.
    val _sql: String = """
        |
        |        SELECT * FROM library_folders
        |        WHERE source_type = ? AND source_id = ? AND folder_id_at_source = ?
        |        LIMIT 1
        |        
        """.trimMargin()
    // Placeholders 1 to 3 are bound with source type text, source id and folder id in that order.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
      _argIndex = 2
      _stmt.bindLong(_argIndex, sourceId)
      _argIndex = 3
      _stmt.bindText(_argIndex, folderIdAtSource)
      try {
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt, "folder_id_at_source")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt, "parent_folder_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: LibraryFolderEntity?
        if (_stmt.step()) {
          val _tmpSourceType: SourceTypeEntity
          _tmpSourceType = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfSourceType))
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpFolderIdAtSource: String
          _tmpFolderIdAtSource = _stmt.getText(_columnIndexOfFolderIdAtSource)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpParentFolderIdAtSource: String?
          if (_stmt.isNull(_columnIndexOfParentFolderIdAtSource)) {
            _tmpParentFolderIdAtSource = null
          } else {
            _tmpParentFolderIdAtSource = _stmt.getText(_columnIndexOfParentFolderIdAtSource)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Instant
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmp_1: Instant? = __converters.fromLongToInstant(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_1
          }
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmp_3: Instant? = __converters.fromLongToInstant(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpUpdatedAt = _tmp_3
          }
          _result = LibraryFolderEntity(_tmpSourceType,_tmpSourceId,_tmpFolderIdAtSource,_tmpName,_tmpParentFolderIdAtSource,_tmpPosition,_tmpKind,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          // No row means no folder with this key for the source, reported as null rather than
          // thrown.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages through every row of the table, active or not, for backup; callers advance offset by
   * limit until a page returns fewer rows than limit.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<LibraryFolderEntity> {
    // The order by source type, source id and folder id makes paging stable, so consecutive pages
    // neither repeat nor skip rows while the table is unchanged.
    val _sql: String = """
        |
        |        SELECT * FROM library_folders
        |        ORDER BY source_type ASC, source_id ASC, folder_id_at_source ASC
        |        LIMIT ? OFFSET ?
        |        
        """.trimMargin()
    // Delegates to pagedForCollectionBackup with the connection, this SQL text, limit and offset.
    return performSuspending(__db, true, false) { _connection ->
      pagedForCollectionBackup(_connection, _sql, limit, offset)
    }
  }

  /**
   * Loads the rows whose SQLite rowid is in the given list, in whatever order SQLite returns them.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<LibraryFolderEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The SQL is built at call time because the number of placeholders depends on how many row ids
    // are passed.
    _stringBuilder.append("SELECT * FROM library_folders WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    // Appends one placeholder per id, so three ids give rowid IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // Ids are bound from parameter 1 in list order; a duplicated id still matches its row only
      // once, since IN tests membership.
      for (_item: Long in rowIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      try {
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt, "folder_id_at_source")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndexOrThrow(_stmt, "parent_folder_id_at_source")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<LibraryFolderEntity> = mutableListOf()
        // An id with no matching row adds nothing, so the result can be shorter than the input.
        while (_stmt.step()) {
          val _item_1: LibraryFolderEntity
          val _tmpSourceType: SourceTypeEntity
          _tmpSourceType = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfSourceType))
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpFolderIdAtSource: String
          _tmpFolderIdAtSource = _stmt.getText(_columnIndexOfFolderIdAtSource)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpParentFolderIdAtSource: String?
          if (_stmt.isNull(_columnIndexOfParentFolderIdAtSource)) {
            _tmpParentFolderIdAtSource = null
          } else {
            _tmpParentFolderIdAtSource = _stmt.getText(_columnIndexOfParentFolderIdAtSource)
          }
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpCreatedAt: Instant
          val _tmp: Long?
          if (_stmt.isNull(_columnIndexOfCreatedAt)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfCreatedAt)
          }
          val _tmp_1: Instant? = __converters.fromLongToInstant(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpCreatedAt = _tmp_1
          }
          val _tmpUpdatedAt: Instant
          val _tmp_2: Long?
          if (_stmt.isNull(_columnIndexOfUpdatedAt)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfUpdatedAt)
          }
          val _tmp_3: Instant? = __converters.fromLongToInstant(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'kotlin.time.Instant', but it was NULL.")
          } else {
            _tmpUpdatedAt = _tmp_3
          }
          _item_1 = LibraryFolderEntity(_tmpSourceType,_tmpSourceId,_tmpFolderIdAtSource,_tmpName,_tmpParentFolderIdAtSource,_tmpPosition,_tmpKind,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row in the table regardless of source or status.
   */
  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM library_folders"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        // COUNT(*) yields one row even for an empty table, so this branch reads 0 there.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          // Fallback used only if no row comes back.
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Retires the active folders of one source that are not in keepIds, stamping them with now, and
   * returns how many rows changed.
   */
  public override suspend fun markInactiveExcept(
    sourceType: SourceTypeEntity,
    sourceId: Long,
    keepIds: List<String>,
    now: Instant,
  ): Int {
    // The statement is built by hand because the NOT IN list needs one placeholder per kept id.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE library_folders SET status = 'Inactive', updated_at = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE source_type = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND source_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND folder_id_at_source NOT IN (")
    // Fixed parameters take slots 1 to 3, so kept ids start at slot 4; with keepIds ["a", "b"] the
    // list becomes NOT IN (?,?) bound at slots 4 and 5.
    val _inputSize: Int = keepIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("          AND status = 'Active'")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    // Runs as a write in a transaction, so the update applies to all matching rows or to none.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // A null from the converter writes NULL into updated_at, which the readers above reject when
      // they later load the row.
      val _tmp: Long? = __converters.instantToLong(now)
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, _tmp)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
      _argIndex = 3
      _stmt.bindLong(_argIndex, sourceId)
      // Slot numbering continues from 4 for as many ids as keepIds holds, matching the
      // placeholders appended above.
      _argIndex = 4
      for (_item: String in keepIds) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      try {
        // A single step runs the UPDATE; it returns no rows.
        _stmt.step()
        // Reads the change count from the connection, so only rows that were 'Active' and not kept
        // are counted; already inactive rows keep their old updated_at and are not counted.
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Retires every active folder of one source at once, the same as markInactiveExcept with nothing
   * kept, and returns the number of rows changed.
   */
  public override suspend fun markAllInactiveForSource(
    sourceType: SourceTypeEntity,
    sourceId: Long,
    now: Instant,
  ): Int {
    // The status = 'Active' test keeps a repeated call from rewriting updated_at on rows already
    // inactive, so a second call returns 0.
    val _sql: String = """
        |
        |        UPDATE library_folders SET status = 'Inactive', updated_at = ?
        |        WHERE source_type = ? AND source_id = ?
        |          AND status = 'Active'
        |        
        """.trimMargin()
    // Write flags request a writable connection inside a transaction.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _tmp: Long? = __converters.instantToLong(now)
      if (_tmp == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, _tmp)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
      _argIndex = 3
      _stmt.bindLong(_argIndex, sourceId)
      try {
        // Executes the UPDATE; the change count is then read from the same connection.
        _stmt.step()
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Physically removes every folder row of one source, active or inactive, unlike the two mark
   * methods which keep rows.
   */
  public override suspend fun deleteAllForSource(sourceType: SourceTypeEntity, sourceId: Long) {
    val _sql: String = "DELETE FROM library_folders WHERE source_type = ? AND source_id = ?"
    // The result is Unit; no count of deleted rows is returned.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding here happens inside try, so the statement is closed even if binding fails.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(sourceType))
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Companion values read by Room when wiring this DAO into the database.
   */
  public companion object {
    /**
     * Both getters return empty lists on every access.
     */
    public val requiredColumnConverters: List<KClass<*>>
      get() = emptyList()

    public val requiredDaoReturnTypeConverters: List<KClass<*>>
      get() = emptyList()
  }
}
