/*
 * Maps rows of the SQLite tags table to TagEntity objects and back through Room's connection API.
 * It serves key lookups, paged and filtered listings, counts, link-group queries and a few
 * single-column updates. Each read builds its SQL and hands it to performSuspending as a read-only
 * call, or to createFlow for a stream that is re-queried when tags changes. It then binds
 * arguments in placeholder order, walks rows with step(), and closes the statement in a finally
 * block. Writes run inside a transaction, either through the two entity adapters or through a
 * prepared UPDATE or DELETE. A tag is addressed everywhere by tag_source, source_id and
 * tag_id_at_source, and the shared Converters instance turns tag_source and status to and from
 * text.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.RoomRawQuery
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.djlibrary.domain.core.TagQueryStats
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements TagDao over one RoomDatabase. Its only state is that database, one Converters
 * instance and the two adapters, all fixed at construction. Every method prepares and closes its
 * own statements, so no per-call state lives on the object between calls.
 */
@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class TagDao_Impl(
  __db: RoomDatabase,
) : TagDao {
  /**
   * The database every method runs against; it is assigned once in init and passed to each
   * performSuspending and createFlow call.
   */
  internal val __db: RoomDatabase

  /**
   * Turns SourceTypeEntity and TagStatus into the text stored in tag_source and status, and back.
   * The SQL below compares tag_source with literals such as 'USB' and 'LocalFolder', so those
   * filters only match when the converter's text uses the same spelling.
   */
  internal val __converters: Converters = Converters()

  /**
   * OR IGNORE skips, without error, a row that would break a key or unique constraint. Inserting a
   * tag whose key already exists therefore leaves the stored row untouched rather than replacing
   * it; updateTag is the path for changing an existing row.
   */
  private val __insertAdapterOfTagEntity: EntityInsertAdapter<TagEntity> = object : EntityInsertAdapter<TagEntity>() {
    // The 21 column names and the 21 placeholders must stay in the order of the bind indexes
    // below. Adding a column means adding a name, a placeholder and a bind call at the matching
    // index in both adapters.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `tags` (`tag_source`,`source_id`,`tag_id_at_source`,`name`,`previous_name`,`type`,`comments`,`status`,`link_group_id`,`parent_folder_id_at_source`,`platform_list_kind`,`visibility`,`can_get_tracks`,`can_add_tracks`,`can_remove_tracks`,`has_order`,`can_reorder`,`allows_duplicate_tracks`,`can_rename_at_source`,`can_delete_at_source`,`can_place_in_folder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds one entity. A null field binds SQL NULL, a Boolean flag binds 1 or 0, and the two
    // enums go through __converters. For example, canReorder = false binds 0L at index 17, and
    // canReorder = null binds NULL there.
    protected override fun bind(statement: SQLiteStatement, entity: TagEntity) {
      // The key columns tag_source, source_id and tag_id_at_source take indexes 1 to 3 and are
      // always bound as non-null values.
      statement.bindText(1, __converters.fromSourceEnumToString(entity.tagSource))
      statement.bindLong(2, entity.sourceId)
      statement.bindText(3, entity.tagIdAtSource)
      statement.bindText(4, entity.name)
      if (entity.previousName == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, entity.previousName)
      }
      // type is bound as non-null text. The "type <> 'Incognito'" filters further down therefore
      // never meet a NULL type written through this adapter.
      statement.bindText(6, entity.type)
      if (entity.comments == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, entity.comments)
      }
      // status is stored as converter text and is never bound as NULL here, matching the non-null
      // TagStatus that the readers expect back.
      statement.bindText(8, __converters.fromTagStatusToString(entity.status))
      if (entity.linkGroupId == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, entity.linkGroupId)
      }
      if (entity.parentFolderIdAtSource == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, entity.parentFolderIdAtSource)
      }
      if (entity.platformListKind == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, entity.platformListKind)
      }
      if (entity.visibility == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, entity.visibility)
      }
      // Each nullable flag keeps three states in its column: NULL for unknown, 0 for false and 1
      // for true. The readers below map any non-zero integer back to true.
      if (entity.canGetTracks == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, if (entity.canGetTracks) 1L else 0L)
      }
      if (entity.canAddTracks == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, if (entity.canAddTracks) 1L else 0L)
      }
      if (entity.canRemoveTracks == null) {
        statement.bindNull(15)
      } else {
        statement.bindLong(15, if (entity.canRemoveTracks) 1L else 0L)
      }
      if (entity.hasOrder == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, if (entity.hasOrder) 1L else 0L)
      }
      if (entity.canReorder == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, if (entity.canReorder) 1L else 0L)
      }
      if (entity.allowsDuplicateTracks == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, if (entity.allowsDuplicateTracks) 1L else 0L)
      }
      if (entity.canRenameAtSource == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, if (entity.canRenameAtSource) 1L else 0L)
      }
      if (entity.canDeleteAtSource == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, if (entity.canDeleteAtSource) 1L else 0L)
      }
      if (entity.canPlaceInFolder == null) {
        statement.bindNull(21)
      } else {
        statement.bindLong(21, if (entity.canPlaceInFolder) 1L else 0L)
      }
    }
  }

  /**
   * Rewrites every column of the row whose key matches the entity. The key is bound from the same
   * entity in both SET and WHERE, so this adapter cannot move a tag to a different key. OR ABORT
   * makes a constraint violation fail the statement and undo its change.
   */
  private val __updateAdapterOfTagEntity: EntityDeleteOrUpdateAdapter<TagEntity> = object : EntityDeleteOrUpdateAdapter<TagEntity>() {
    // Placeholders 1 to 21 are the SET values, in the same order as the insert. Placeholders 22 to
    // 24 are the WHERE key.
    protected override fun createQuery(): String = "UPDATE OR ABORT `tags` SET `tag_source` = ?,`source_id` = ?,`tag_id_at_source` = ?,`name` = ?,`previous_name` = ?,`type` = ?,`comments` = ?,`status` = ?,`link_group_id` = ?,`parent_folder_id_at_source` = ?,`platform_list_kind` = ?,`visibility` = ?,`can_get_tracks` = ?,`can_add_tracks` = ?,`can_remove_tracks` = ?,`has_order` = ?,`can_reorder` = ?,`allows_duplicate_tracks` = ?,`can_rename_at_source` = ?,`can_delete_at_source` = ?,`can_place_in_folder` = ? WHERE `tag_source` = ? AND `source_id` = ? AND `tag_id_at_source` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: TagEntity) {
      statement.bindText(1, __converters.fromSourceEnumToString(entity.tagSource))
      statement.bindLong(2, entity.sourceId)
      statement.bindText(3, entity.tagIdAtSource)
      statement.bindText(4, entity.name)
      if (entity.previousName == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, entity.previousName)
      }
      statement.bindText(6, entity.type)
      if (entity.comments == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, entity.comments)
      }
      statement.bindText(8, __converters.fromTagStatusToString(entity.status))
      if (entity.linkGroupId == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, entity.linkGroupId)
      }
      if (entity.parentFolderIdAtSource == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, entity.parentFolderIdAtSource)
      }
      if (entity.platformListKind == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, entity.platformListKind)
      }
      if (entity.visibility == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, entity.visibility)
      }
      if (entity.canGetTracks == null) {
        statement.bindNull(13)
      } else {
        statement.bindLong(13, if (entity.canGetTracks) 1L else 0L)
      }
      if (entity.canAddTracks == null) {
        statement.bindNull(14)
      } else {
        statement.bindLong(14, if (entity.canAddTracks) 1L else 0L)
      }
      if (entity.canRemoveTracks == null) {
        statement.bindNull(15)
      } else {
        statement.bindLong(15, if (entity.canRemoveTracks) 1L else 0L)
      }
      if (entity.hasOrder == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, if (entity.hasOrder) 1L else 0L)
      }
      if (entity.canReorder == null) {
        statement.bindNull(17)
      } else {
        statement.bindLong(17, if (entity.canReorder) 1L else 0L)
      }
      if (entity.allowsDuplicateTracks == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, if (entity.allowsDuplicateTracks) 1L else 0L)
      }
      if (entity.canRenameAtSource == null) {
        statement.bindNull(19)
      } else {
        statement.bindLong(19, if (entity.canRenameAtSource) 1L else 0L)
      }
      if (entity.canDeleteAtSource == null) {
        statement.bindNull(20)
      } else {
        statement.bindLong(20, if (entity.canDeleteAtSource) 1L else 0L)
      }
      if (entity.canPlaceInFolder == null) {
        statement.bindNull(21)
      } else {
        statement.bindLong(21, if (entity.canPlaceInFolder) 1L else 0L)
      }
      // The WHERE key repeats the values bound at indexes 1 to 3. If no row carries this key,
      // nothing changes and the reported change count is 0.
      statement.bindText(22, __converters.fromSourceEnumToString(entity.tagSource))
      statement.bindLong(23, entity.sourceId)
      statement.bindText(24, entity.tagIdAtSource)
    }
  }

  /**
   * Assigns the database before any method can run. The adapter objects created above only reach
   * __converters when they bind, so building them before this block does not touch __db.
   */
  init {
    this.__db = __db
  }

  /**
   * Looks up one tag by its full three-part key on a read-only, non-transactional connection. The
   * prepared SQL, this DAO and the key parts are handed to readTag, and its nullable result is
   * returned as is.
   */
  public override suspend fun getTag(source: SourceTypeEntity, sourceId: Long, idAtSource: String): TagEntity? {
    val _sql: String = "SELECT * FROM tags WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?"
    return performSuspending(__db, true, false) { _connection ->
      readTag(_connection, _sql, this, source, sourceId, idAtSource)
    }
  }

  /**
   * Returns a cold Flow. createFlow runs the key lookup on collection and again after each write
   * to the tags table, so inserts, updates and deletes of this tag all cause a new emission. The
   * false argument keeps each re-query outside a transaction.
   */
  public override fun observeTag(source: SourceTypeEntity, sourceId: Long, idAtSource: String): kotlinx.coroutines.flow.Flow<TagEntity?> {
    val _sql: String = "SELECT * FROM tags WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?"
    return createFlow(__db, false, arrayOf("tags")) { _connection ->
      _connection.observeTagQuery(_sql, this, source, sourceId, idAtSource)
    }
  }

  /**
   * Runs in a write transaction. Because of OR IGNORE, a duplicate key produces neither an error
   * nor a change, and the Unit result does not say which case happened.
   */
  public override suspend fun insertTag(tag: TagEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTagEntity.insert(_connection, tag)
  }

  /**
   * All entities are inserted in one transaction, so an exception on any of them rolls back the
   * whole batch. Duplicate keys are skipped one by one by OR IGNORE, and an empty list writes
   * nothing.
   */
  public override suspend fun insertAllTags(tags: List<TagEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTagEntity.insert(_connection, tags)
  }

  /**
   * Returns the number of rows whose key matched the entity, or 0 when none did. The accumulator
   * starts at 0 and adds the single count reported by the update adapter.
   */
  public override suspend fun updateTag(tag: TagEntity): Int = performSuspending(__db, false, true) { _connection ->
    var _result: Int = 0
    // handleAndReturnChanges binds the entity, runs the UPDATE and reports how many rows it
    // changed.
    _result += __updateAdapterOfTagEntity.handleAndReturnChanges(_connection, tag)
    _result
  }

  /**
   * Finds the tags linked, through source_track_tags and source_tracks, to any source track whose
   * parent_track_id is in trackIds. Only links whose status is ACTIVE, PENDING_ADDITION or
   * SYNCED_UNAVAILABLE count. DISTINCT turns a tag reached through several tracks into one row.
   * For example, a tag on two tracks of parent 5 is returned once for trackIds [5].
   */
  public override suspend fun getTagsForTrackIds(trackIds: List<Long>): List<TagEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // Joins on all three key columns, because a link row identifies its tag by the same
    // tag_source, source_id and tag_id_at_source triple that the tags table uses.
    _stringBuilder.append("""
        SELECT DISTINCT t.* FROM tags t
        INNER JOIN source_track_tags stt
            ON t.tag_source = stt.tag_source
            AND t.source_id = stt.source_id
            AND t.tag_id_at_source = stt.tag_id_at_source
        INNER JOIN source_tracks st ON st.id = stt.source_track_id
        WHERE st.parent_track_id IN (""")
    // One placeholder is made per id, so the SQL text changes with the list size. An empty list
    // gives "IN ()", which SQLite accepts and which matches nothing. A list longer than SQLite's
    // host-parameter limit fails when the statement is prepared.
    val _inputSizeTrackIds333: Int = trackIds.size
    // appendPlaceholders writes n comma-separated question marks; for example, three ids give
    // ?,?,?. The values must later be bound in list order, starting at index 1.
    appendPlaceholders(_stringBuilder, _inputSizeTrackIds333)
    // Closes the IN list before the status filter. A link row with any other status is ignored,
    // even when the tag itself exists.
    _stringBuilder.append(""")
        AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
    """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      queryTagsForTrackIds(_connection, _sql, trackIds)
    }
  }

  /**
   * Returns every row with no filter and no ORDER BY, so unlike the paged listings it includes
   * anchor and Incognito rows, in no declared order.
   */
  public override suspend fun getAllTags(): List<TagEntity> {
    val _sql: String = "SELECT * FROM tags"
    return performSuspending(__db, true, false) { _connection ->
      TagDaoImplGetAllTags(_sql, this)(_connection)
    }
  }

  /**
   * Returns one page of the tags that pass the listing filter, ordered by the full key. Each
   * offset therefore names the same rows as long as the table does not change between calls. For
   * example, limit 50 and offset 100 return rows 101 to 150 in key order.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<TagEntity> {
    // A row with a non-null platform_list_kind passes unless that kind is
    // 'internal.file_import_anchor'. A NULL kind makes the <> test NULL, so such a row passes only
    // through the bracket. The bracket also drops type 'Incognito' and ids starting with
    // 'file-import:' from the five listed sources. For example, kind NULL, tag_source 'USB' and id
    // 'file-import:7' is excluded, while the same row with id '7' is kept. A row with a non-null
    // kind and type 'Incognito' still passes.
    val _sql: String = """
        SELECT * FROM tags
        WHERE platform_list_kind <> 'internal.file_import_anchor'
           OR (
               platform_list_kind IS NULL
               AND type <> 'Incognito'
               AND NOT (
                   tag_id_at_source LIKE 'file-import:%'
                   AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile')
               )
           )
        ORDER BY tag_source ASC, source_id ASC, tag_id_at_source ASC
        LIMIT ? OFFSET ?
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // LIMIT takes the first placeholder and OFFSET the second; swapping these two binds would
        // swap page size and start.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, offset.toLong())
        _argIndex++
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPreviousName: Int = getColumnIndex(_stmt, "previous_name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfComments: Int = getColumnIndex(_stmt, "comments")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLinkGroupId: Int = getColumnIndex(_stmt, "link_group_id")
        val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndex(_stmt, "parent_folder_id_at_source")
        val _columnIndexOfPlatformListKind: Int = getColumnIndex(_stmt, "platform_list_kind")
        val _columnIndexOfVisibility: Int = getColumnIndex(_stmt, "visibility")
        val _columnIndexOfCanGetTracks: Int = getColumnIndex(_stmt, "can_get_tracks")
        val _columnIndexOfCanAddTracks: Int = getColumnIndex(_stmt, "can_add_tracks")
        val _columnIndexOfCanRemoveTracks: Int = getColumnIndex(_stmt, "can_remove_tracks")
        val _columnIndexOfHasOrder: Int = getColumnIndex(_stmt, "has_order")
        val _columnIndexOfCanReorder: Int = getColumnIndex(_stmt, "can_reorder")
        val _columnIndexOfAllowsDuplicateTracks: Int = getColumnIndex(_stmt, "allows_duplicate_tracks")
        val _columnIndexOfCanRenameAtSource: Int = getColumnIndex(_stmt, "can_rename_at_source")
        val _columnIndexOfCanDeleteAtSource: Int = getColumnIndex(_stmt, "can_delete_at_source")
        val _columnIndexOfCanPlaceInFolder: Int = getColumnIndex(_stmt, "can_place_in_folder")
        val _result: MutableList<TagEntity> = mutableListOf()
        // step() advances one row per call and returns false after the last row, so a page past
        // the end yields an empty list.
        while (_stmt.step()) {
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpName: String = _stmt.getText(_columnIndexOfName)
          // A two-step null check: index -1 means the column is absent from the result, and isNull
          // means SQL NULL. Both give null.
          val _tmpPreviousName: String? = if (_columnIndexOfPreviousName == -1) null else if (_stmt.isNull(_columnIndexOfPreviousName)) null else _stmt.getText(_columnIndexOfPreviousName)
          val _tmpType: String = _stmt.getText(_columnIndexOfType)
          val _tmpComments: String? = if (_columnIndexOfComments == -1) null else if (_stmt.isNull(_columnIndexOfComments)) null else _stmt.getText(_columnIndexOfComments)
          val _tmpStatus: TagStatus = __converters.fromStringToTagStatus(_stmt.getText(_columnIndexOfStatus))
          val _tmpLinkGroupId: Long? = if (_columnIndexOfLinkGroupId == -1) null else if (_stmt.isNull(_columnIndexOfLinkGroupId)) null else _stmt.getLong(_columnIndexOfLinkGroupId)
          val _tmpParentFolderIdAtSource: String? = if (_columnIndexOfParentFolderIdAtSource == -1) null else if (_stmt.isNull(_columnIndexOfParentFolderIdAtSource)) null else _stmt.getText(_columnIndexOfParentFolderIdAtSource)
          val _tmpPlatformListKind: String? = if (_columnIndexOfPlatformListKind == -1) null else if (_stmt.isNull(_columnIndexOfPlatformListKind)) null else _stmt.getText(_columnIndexOfPlatformListKind)
          val _tmpVisibility: String? = if (_columnIndexOfVisibility == -1) null else if (_stmt.isNull(_columnIndexOfVisibility)) null else _stmt.getText(_columnIndexOfVisibility)
          // A flag reads back as true for any non-zero integer, false for 0 and null for NULL. For
          // example, a stored 2 becomes true.
          val _tmpCanGetTracks: Boolean? = if (_columnIndexOfCanGetTracks == -1) null else if (_stmt.isNull(_columnIndexOfCanGetTracks)) null else _stmt.getLong(_columnIndexOfCanGetTracks) != 0L
          val _tmpCanAddTracks: Boolean? = if (_columnIndexOfCanAddTracks == -1) null else if (_stmt.isNull(_columnIndexOfCanAddTracks)) null else _stmt.getLong(_columnIndexOfCanAddTracks) != 0L
          val _tmpCanRemoveTracks: Boolean? = if (_columnIndexOfCanRemoveTracks == -1) null else if (_stmt.isNull(_columnIndexOfCanRemoveTracks)) null else _stmt.getLong(_columnIndexOfCanRemoveTracks) != 0L
          val _tmpHasOrder: Boolean? = if (_columnIndexOfHasOrder == -1) null else if (_stmt.isNull(_columnIndexOfHasOrder)) null else _stmt.getLong(_columnIndexOfHasOrder) != 0L
          val _tmpCanReorder: Boolean? = if (_columnIndexOfCanReorder == -1) null else if (_stmt.isNull(_columnIndexOfCanReorder)) null else _stmt.getLong(_columnIndexOfCanReorder) != 0L
          val _tmpAllowsDuplicateTracks: Boolean? = if (_columnIndexOfAllowsDuplicateTracks == -1) null else if (_stmt.isNull(_columnIndexOfAllowsDuplicateTracks)) null else _stmt.getLong(_columnIndexOfAllowsDuplicateTracks) != 0L
          val _tmpCanRenameAtSource: Boolean? = if (_columnIndexOfCanRenameAtSource == -1) null else if (_stmt.isNull(_columnIndexOfCanRenameAtSource)) null else _stmt.getLong(_columnIndexOfCanRenameAtSource) != 0L
          val _tmpCanDeleteAtSource: Boolean? = if (_columnIndexOfCanDeleteAtSource == -1) null else if (_stmt.isNull(_columnIndexOfCanDeleteAtSource)) null else _stmt.getLong(_columnIndexOfCanDeleteAtSource) != 0L
          val _tmpCanPlaceInFolder: Boolean? = if (_columnIndexOfCanPlaceInFolder == -1) null else if (_stmt.isNull(_columnIndexOfCanPlaceInFolder)) null else _stmt.getLong(_columnIndexOfCanPlaceInFolder) != 0L
          val _item: TagEntity = TagEntity(tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, name = _tmpName, previousName = _tmpPreviousName, type = _tmpType, comments = _tmpComments, status = _tmpStatus, linkGroupId = _tmpLinkGroupId, parentFolderIdAtSource = _tmpParentFolderIdAtSource, platformListKind = _tmpPlatformListKind, visibility = _tmpVisibility, canGetTracks = _tmpCanGetTracks, canAddTracks = _tmpCanAddTracks, canRemoveTracks = _tmpCanRemoveTracks, hasOrder = _tmpHasOrder, canReorder = _tmpCanReorder, allowsDuplicateTracks = _tmpAllowsDuplicateTracks, canRenameAtSource = _tmpCanRenameAtSource, canDeleteAtSource = _tmpCanDeleteAtSource, canPlaceInFolder = _tmpCanPlaceInFolder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches tags by SQLite rowid, with the same listing filter applied. A rowid of an excluded row
   * is dropped without error, so the result can be shorter than rowIds. There is no ORDER BY, so
   * result order need not follow rowIds. A repeated id still matches its row only once.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TagEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The whole filter is wrapped in brackets before "AND rowid IN". Without them, AND would bind
    // only to the second OR branch, and every row with a non-anchor kind would be returned
    // regardless of its rowid.
    _stringBuilder.append("SELECT * FROM tags WHERE (platform_list_kind <> 'internal.file_import_anchor' OR ( platform_list_kind IS NULL AND type <> 'Incognito' AND NOT ( tag_id_at_source LIKE 'file-import:%' AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile') ) )) AND rowid IN (")
    val _inputSizeRowIds286: Int = rowIds.size
    // One placeholder is made per rowid. An empty list gives an IN list that matches nothing.
    appendPlaceholders(_stringBuilder, _inputSizeRowIds286)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each rowid binds to the next placeholder in list order, starting at index 1.
        for (_item in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPreviousName: Int = getColumnIndex(_stmt, "previous_name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfComments: Int = getColumnIndex(_stmt, "comments")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLinkGroupId: Int = getColumnIndex(_stmt, "link_group_id")
        val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndex(_stmt, "parent_folder_id_at_source")
        val _columnIndexOfPlatformListKind: Int = getColumnIndex(_stmt, "platform_list_kind")
        val _columnIndexOfVisibility: Int = getColumnIndex(_stmt, "visibility")
        val _columnIndexOfCanGetTracks: Int = getColumnIndex(_stmt, "can_get_tracks")
        val _columnIndexOfCanAddTracks: Int = getColumnIndex(_stmt, "can_add_tracks")
        val _columnIndexOfCanRemoveTracks: Int = getColumnIndex(_stmt, "can_remove_tracks")
        val _columnIndexOfHasOrder: Int = getColumnIndex(_stmt, "has_order")
        val _columnIndexOfCanReorder: Int = getColumnIndex(_stmt, "can_reorder")
        val _columnIndexOfAllowsDuplicateTracks: Int = getColumnIndex(_stmt, "allows_duplicate_tracks")
        val _columnIndexOfCanRenameAtSource: Int = getColumnIndex(_stmt, "can_rename_at_source")
        val _columnIndexOfCanDeleteAtSource: Int = getColumnIndex(_stmt, "can_delete_at_source")
        val _columnIndexOfCanPlaceInFolder: Int = getColumnIndex(_stmt, "can_place_in_folder")
        val _result: MutableList<TagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpName: String = _stmt.getText(_columnIndexOfName)
          val _tmpPreviousName: String? = if (_columnIndexOfPreviousName == -1) null else if (_stmt.isNull(_columnIndexOfPreviousName)) null else _stmt.getText(_columnIndexOfPreviousName)
          val _tmpType: String = _stmt.getText(_columnIndexOfType)
          val _tmpComments: String? = if (_columnIndexOfComments == -1) null else if (_stmt.isNull(_columnIndexOfComments)) null else _stmt.getText(_columnIndexOfComments)
          val _tmpStatus: TagStatus = __converters.fromStringToTagStatus(_stmt.getText(_columnIndexOfStatus))
          val _tmpLinkGroupId: Long? = if (_columnIndexOfLinkGroupId == -1) null else if (_stmt.isNull(_columnIndexOfLinkGroupId)) null else _stmt.getLong(_columnIndexOfLinkGroupId)
          val _tmpParentFolderIdAtSource: String? = if (_columnIndexOfParentFolderIdAtSource == -1) null else if (_stmt.isNull(_columnIndexOfParentFolderIdAtSource)) null else _stmt.getText(_columnIndexOfParentFolderIdAtSource)
          val _tmpPlatformListKind: String? = if (_columnIndexOfPlatformListKind == -1) null else if (_stmt.isNull(_columnIndexOfPlatformListKind)) null else _stmt.getText(_columnIndexOfPlatformListKind)
          val _tmpVisibility: String? = if (_columnIndexOfVisibility == -1) null else if (_stmt.isNull(_columnIndexOfVisibility)) null else _stmt.getText(_columnIndexOfVisibility)
          val _tmpCanGetTracks: Boolean? = if (_columnIndexOfCanGetTracks == -1) null else if (_stmt.isNull(_columnIndexOfCanGetTracks)) null else _stmt.getLong(_columnIndexOfCanGetTracks) != 0L
          val _tmpCanAddTracks: Boolean? = if (_columnIndexOfCanAddTracks == -1) null else if (_stmt.isNull(_columnIndexOfCanAddTracks)) null else _stmt.getLong(_columnIndexOfCanAddTracks) != 0L
          val _tmpCanRemoveTracks: Boolean? = if (_columnIndexOfCanRemoveTracks == -1) null else if (_stmt.isNull(_columnIndexOfCanRemoveTracks)) null else _stmt.getLong(_columnIndexOfCanRemoveTracks) != 0L
          val _tmpHasOrder: Boolean? = if (_columnIndexOfHasOrder == -1) null else if (_stmt.isNull(_columnIndexOfHasOrder)) null else _stmt.getLong(_columnIndexOfHasOrder) != 0L
          val _tmpCanReorder: Boolean? = if (_columnIndexOfCanReorder == -1) null else if (_stmt.isNull(_columnIndexOfCanReorder)) null else _stmt.getLong(_columnIndexOfCanReorder) != 0L
          val _tmpAllowsDuplicateTracks: Boolean? = if (_columnIndexOfAllowsDuplicateTracks == -1) null else if (_stmt.isNull(_columnIndexOfAllowsDuplicateTracks)) null else _stmt.getLong(_columnIndexOfAllowsDuplicateTracks) != 0L
          val _tmpCanRenameAtSource: Boolean? = if (_columnIndexOfCanRenameAtSource == -1) null else if (_stmt.isNull(_columnIndexOfCanRenameAtSource)) null else _stmt.getLong(_columnIndexOfCanRenameAtSource) != 0L
          val _tmpCanDeleteAtSource: Boolean? = if (_columnIndexOfCanDeleteAtSource == -1) null else if (_stmt.isNull(_columnIndexOfCanDeleteAtSource)) null else _stmt.getLong(_columnIndexOfCanDeleteAtSource) != 0L
          val _tmpCanPlaceInFolder: Boolean? = if (_columnIndexOfCanPlaceInFolder == -1) null else if (_stmt.isNull(_columnIndexOfCanPlaceInFolder)) null else _stmt.getLong(_columnIndexOfCanPlaceInFolder) != 0L
          val _item: TagEntity = TagEntity(tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, name = _tmpName, previousName = _tmpPreviousName, type = _tmpType, comments = _tmpComments, status = _tmpStatus, linkGroupId = _tmpLinkGroupId, parentFolderIdAtSource = _tmpParentFolderIdAtSource, platformListKind = _tmpPlatformListKind, visibility = _tmpVisibility, canGetTracks = _tmpCanGetTracks, canAddTracks = _tmpCanAddTracks, canRemoveTracks = _tmpCanRemoveTracks, hasOrder = _tmpHasOrder, canReorder = _tmpCanReorder, allowsDuplicateTracks = _tmpAllowsDuplicateTracks, canRenameAtSource = _tmpCanRenameAtSource, canDeleteAtSource = _tmpCanDeleteAtSource, canPlaceInFolder = _tmpCanPlaceInFolder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all tags of one source instance, with no visibility, type or anchor filtering. The
   * SQL, this DAO, the source enum and sourceId are handed to
   * TagDaoImplGetAllTagsForSourceAndInstance.
   */
  public override suspend fun getAllTagsForSourceAndInstance(source: SourceTypeEntity, sourceId: Long): List<TagEntity> {
    val _sql: String = "SELECT * FROM tags WHERE tag_source = ? AND source_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      TagDaoImplGetAllTagsForSourceAndInstance(_sql, this, source, sourceId)(_connection)
    }
  }

  /**
   * Orders every tag by its most recent use, newest first. The LEFT JOIN keeps tags with no
   * tag_usage_stats row; their NULL last_used_at sorts after all dated rows under DESC in SQLite.
   * Unused tags and ties fall back to case-insensitive name order, so 'abc' comes before 'Abd'. If
   * tag_usage_stats holds several rows for one key, the tag appears once per row.
   */
  public override suspend fun getRankedTags(): List<TagEntity> {
    val _sql: String = """
        SELECT t.*
        FROM tags t
        LEFT JOIN tag_usage_stats tus
            ON t.tag_source = tus.tag_source 
            AND t.source_id = tus.source_id
            AND t.tag_id_at_source = tus.tag_id_at_source
        ORDER BY tus.last_used_at DESC, t.name COLLATE NOCASE ASC
    """
    return performSuspending(__db, true, false) { _connection ->
      readRankedTags(_connection, _sql, this)
    }
  }

  /**
   * Runs caller-supplied SQL. Only its text is read here; the bound arguments stay inside the
   * RoomRawQuery that is passed on to TagsRawQuery.
   */
  public override suspend fun getTagsRaw(query: RoomRawQuery): List<TagEntity> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      TagsRawQuery(_sql, query, this)(_connection)
    }
  }

  /**
   * Runs caller-supplied SQL and returns a single TagQueryStats built by readTagStatsRaw from the
   * statement and the raw query's arguments.
   */
  public override suspend fun getTagStatsRaw(query: RoomRawQuery): TagQueryStats {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      readTagStatsRaw(_connection, _sql, query)
    }
  }

  /**
   * Counts the rows of one instance whose visibility is exactly 'User'; a NULL visibility never
   * satisfies the = test. The source enum is bound as converter text at index 1 and sourceId at
   * index 2.
   */
  public override suspend fun countUserVisibleTagsBySourceAndInstance(source: SourceTypeEntity, sourceId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM tags WHERE tag_source = ? AND source_id = ? AND visibility = 'User'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(source))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        val _result: Int
        // COUNT(*) always yields one row, so the 0 branch only covers step() returning false.
        // toInt narrows the 64-bit count to Int.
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
   * Filters on type rather than visibility: every row of the instance whose type is not
   * 'Incognito' is counted, whatever its visibility, platform_list_kind or id.
   */
  public override suspend fun countLegacyVisibleTagsBySourceAndInstance(source: SourceTypeEntity, sourceId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM tags WHERE tag_source = ? AND source_id = ? AND type <> 'Incognito'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(source))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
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
   * EXISTS stops at the first match and yields 0 or 1, which avoids counting when only presence
   * matters. The SQL, this DAO and the key parts are handed to UserVisibleTagsQuery, whose Boolean
   * is returned.
   */
  public override suspend fun hasUserVisibleTagsBySourceAndInstance(source: SourceTypeEntity, sourceId: Long): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM tags WHERE tag_source = ? AND source_id = ? AND visibility = 'User')"
    return performSuspending(__db, true, false) { _connection ->
      UserVisibleTagsQuery(_sql, this, source, sourceId)(_connection)
    }
  }

  /**
   * The presence check paired with countLegacyVisibleTagsBySourceAndInstance: true when at least
   * one row of the instance has a type other than 'Incognito'.
   */
  public override suspend fun hasLegacyVisibleTagsBySourceAndInstance(source: SourceTypeEntity, sourceId: Long): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM tags WHERE tag_source = ? AND source_id = ? AND type <> 'Incognito')"
    return performSuspending(__db, true, false) { _connection ->
      LegacyVisibleTagsQuery(_sql, this, source, sourceId)(_connection)
    }
  }

  /**
   * Uses the same filter as the backup page but orders by name, compared case-insensitively. Rows
   * with equal names have no tie-breaker in the ORDER BY.
   */
  public override suspend fun getPagedTags(limit: Int, offset: Int): List<TagEntity> {
    val _sql: String = """
        SELECT * FROM tags
        WHERE platform_list_kind <> 'internal.file_import_anchor'
           OR (
               platform_list_kind IS NULL
               AND type <> 'Incognito'
               AND NOT (
                   tag_id_at_source LIKE 'file-import:%'
                   AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile')
               )
           )
        ORDER BY name COLLATE NOCASE ASC
        LIMIT ? OFFSET ?
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // As in the backup page, limit is bound first and offset second, both widened from Int to
        // Long.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, offset.toLong())
        _argIndex++
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPreviousName: Int = getColumnIndex(_stmt, "previous_name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfComments: Int = getColumnIndex(_stmt, "comments")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfLinkGroupId: Int = getColumnIndex(_stmt, "link_group_id")
        val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndex(_stmt, "parent_folder_id_at_source")
        val _columnIndexOfPlatformListKind: Int = getColumnIndex(_stmt, "platform_list_kind")
        val _columnIndexOfVisibility: Int = getColumnIndex(_stmt, "visibility")
        val _columnIndexOfCanGetTracks: Int = getColumnIndex(_stmt, "can_get_tracks")
        val _columnIndexOfCanAddTracks: Int = getColumnIndex(_stmt, "can_add_tracks")
        val _columnIndexOfCanRemoveTracks: Int = getColumnIndex(_stmt, "can_remove_tracks")
        val _columnIndexOfHasOrder: Int = getColumnIndex(_stmt, "has_order")
        val _columnIndexOfCanReorder: Int = getColumnIndex(_stmt, "can_reorder")
        val _columnIndexOfAllowsDuplicateTracks: Int = getColumnIndex(_stmt, "allows_duplicate_tracks")
        val _columnIndexOfCanRenameAtSource: Int = getColumnIndex(_stmt, "can_rename_at_source")
        val _columnIndexOfCanDeleteAtSource: Int = getColumnIndex(_stmt, "can_delete_at_source")
        val _columnIndexOfCanPlaceInFolder: Int = getColumnIndex(_stmt, "can_place_in_folder")
        val _result: MutableList<TagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpName: String = _stmt.getText(_columnIndexOfName)
          val _tmpPreviousName: String? = if (_columnIndexOfPreviousName == -1) null else if (_stmt.isNull(_columnIndexOfPreviousName)) null else _stmt.getText(_columnIndexOfPreviousName)
          val _tmpType: String = _stmt.getText(_columnIndexOfType)
          val _tmpComments: String? = if (_columnIndexOfComments == -1) null else if (_stmt.isNull(_columnIndexOfComments)) null else _stmt.getText(_columnIndexOfComments)
          val _tmpStatus: TagStatus = __converters.fromStringToTagStatus(_stmt.getText(_columnIndexOfStatus))
          val _tmpLinkGroupId: Long? = if (_columnIndexOfLinkGroupId == -1) null else if (_stmt.isNull(_columnIndexOfLinkGroupId)) null else _stmt.getLong(_columnIndexOfLinkGroupId)
          val _tmpParentFolderIdAtSource: String? = if (_columnIndexOfParentFolderIdAtSource == -1) null else if (_stmt.isNull(_columnIndexOfParentFolderIdAtSource)) null else _stmt.getText(_columnIndexOfParentFolderIdAtSource)
          val _tmpPlatformListKind: String? = if (_columnIndexOfPlatformListKind == -1) null else if (_stmt.isNull(_columnIndexOfPlatformListKind)) null else _stmt.getText(_columnIndexOfPlatformListKind)
          val _tmpVisibility: String? = if (_columnIndexOfVisibility == -1) null else if (_stmt.isNull(_columnIndexOfVisibility)) null else _stmt.getText(_columnIndexOfVisibility)
          val _tmpCanGetTracks: Boolean? = if (_columnIndexOfCanGetTracks == -1) null else if (_stmt.isNull(_columnIndexOfCanGetTracks)) null else _stmt.getLong(_columnIndexOfCanGetTracks) != 0L
          val _tmpCanAddTracks: Boolean? = if (_columnIndexOfCanAddTracks == -1) null else if (_stmt.isNull(_columnIndexOfCanAddTracks)) null else _stmt.getLong(_columnIndexOfCanAddTracks) != 0L
          val _tmpCanRemoveTracks: Boolean? = if (_columnIndexOfCanRemoveTracks == -1) null else if (_stmt.isNull(_columnIndexOfCanRemoveTracks)) null else _stmt.getLong(_columnIndexOfCanRemoveTracks) != 0L
          val _tmpHasOrder: Boolean? = if (_columnIndexOfHasOrder == -1) null else if (_stmt.isNull(_columnIndexOfHasOrder)) null else _stmt.getLong(_columnIndexOfHasOrder) != 0L
          val _tmpCanReorder: Boolean? = if (_columnIndexOfCanReorder == -1) null else if (_stmt.isNull(_columnIndexOfCanReorder)) null else _stmt.getLong(_columnIndexOfCanReorder) != 0L
          val _tmpAllowsDuplicateTracks: Boolean? = if (_columnIndexOfAllowsDuplicateTracks == -1) null else if (_stmt.isNull(_columnIndexOfAllowsDuplicateTracks)) null else _stmt.getLong(_columnIndexOfAllowsDuplicateTracks) != 0L
          val _tmpCanRenameAtSource: Boolean? = if (_columnIndexOfCanRenameAtSource == -1) null else if (_stmt.isNull(_columnIndexOfCanRenameAtSource)) null else _stmt.getLong(_columnIndexOfCanRenameAtSource) != 0L
          val _tmpCanDeleteAtSource: Boolean? = if (_columnIndexOfCanDeleteAtSource == -1) null else if (_stmt.isNull(_columnIndexOfCanDeleteAtSource)) null else _stmt.getLong(_columnIndexOfCanDeleteAtSource) != 0L
          val _tmpCanPlaceInFolder: Boolean? = if (_columnIndexOfCanPlaceInFolder == -1) null else if (_stmt.isNull(_columnIndexOfCanPlaceInFolder)) null else _stmt.getLong(_columnIndexOfCanPlaceInFolder) != 0L
          val _item: TagEntity = TagEntity(tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, name = _tmpName, previousName = _tmpPreviousName, type = _tmpType, comments = _tmpComments, status = _tmpStatus, linkGroupId = _tmpLinkGroupId, parentFolderIdAtSource = _tmpParentFolderIdAtSource, platformListKind = _tmpPlatformListKind, visibility = _tmpVisibility, canGetTracks = _tmpCanGetTracks, canAddTracks = _tmpCanAddTracks, canRemoveTracks = _tmpCanRemoveTracks, hasOrder = _tmpHasOrder, canReorder = _tmpCanReorder, allowsDuplicateTracks = _tmpAllowsDuplicateTracks, canRenameAtSource = _tmpCanRenameAtSource, canDeleteAtSource = _tmpCanDeleteAtSource, canPlaceInFolder = _tmpCanPlaceInFolder)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows that pass the listing filter of getPagedTags, so it gives the total that
   * paging with that method can reach. The count is narrowed to Int.
   */
  public override suspend fun countTopLevelTags(): Int {
    val _sql: String = """
        SELECT COUNT(*) FROM tags
        WHERE platform_list_kind <> 'internal.file_import_anchor'
           OR (
               platform_list_kind IS NULL
               AND type <> 'Incognito'
               AND NOT (
                   tag_id_at_source LIKE 'file-import:%'
                   AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile')
               )
           )
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Int
        // The single COUNT(*) row is read from column 0; the 0 branch only covers step() returning
        // false.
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
   * Runs the same SQL as countTopLevelTags but returns the full Long count without narrowing.
   */
  public override suspend fun countSyncableTags(): Long {
    val _sql: String = """
        SELECT COUNT(*) FROM tags
        WHERE platform_list_kind <> 'internal.file_import_anchor'
           OR (
               platform_list_kind IS NULL
               AND type <> 'Incognito'
               AND NOT (
                   tag_id_at_source LIKE 'file-import:%'
                   AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile')
               )
           )
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: Long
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
   * Applies the listing filter to one instance. The filter sits in its own brackets, so the
   * tag_source and source_id conditions hold for both OR branches.
   */
  public override suspend fun countTagsBySourceAndInstance(source: SourceTypeEntity, sourceId: Long): Int {
    val _sql: String = """
        SELECT COUNT(*) FROM tags
        WHERE tag_source = ?
          AND source_id = ?
          AND (
              platform_list_kind <> 'internal.file_import_anchor'
              OR (
                  platform_list_kind IS NULL
                  AND type <> 'Incognito'
                  AND NOT (
                      tag_id_at_source LIKE 'file-import:%'
                      AND tag_source IN ('LocalFolder', 'ExternalHarddrive', 'USB', 'CD', 'RekordboxFile')
                  )
              )
          )
    """
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The instance's source enum is bound at index 1 and sourceId at index 2, matching the
        // order of the placeholders in the WHERE clause.
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(source))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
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
   * "link_group_id = ?" never matches NULL, so tags without a group are never counted, whatever
   * groupId is.
   */
  public override suspend fun countTagsInGroup(groupId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM tags WHERE link_group_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupId)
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
   * Returns every tag whose link_group_id equals groupId; the SQL and the id are handed to
   * queryTagsInGroup.
   */
  public override suspend fun getTagsInGroup(groupId: Long): List<TagEntity> {
    val _sql: String = "SELECT * FROM tags WHERE link_group_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      queryTagsInGroup(_connection, _sql, groupId)
    }
  }

  /**
   * One placeholder is made per group id. IN tests membership, so a repeated group id does not
   * repeat rows, and an empty list matches nothing.
   */
  public override suspend fun getTagsInGroups(groupIds: List<Long>): List<TagEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM tags WHERE link_group_id IN (")
    val _inputSizeGroupIds43: Int = groupIds.size
    appendPlaceholders(_stringBuilder, _inputSizeGroupIds43)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      TagsInGroupsQuery(_sql, groupIds, this)(_connection)
    }
  }

  /**
   * Writes groupId, or NULL when groupId is null, to the link_group_id of the tag with this key,
   * with no check on the current value. The statement runs in a write transaction, and the Int
   * comes from executeSetLinkGroupId.
   */
  public override suspend fun setLinkGroupId(source: SourceTypeEntity, sourceId: Long, idAtSource: String, groupId: Long?): Int {
    val _sql: String = "UPDATE tags SET link_group_id = ? WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?"
    return performSuspending(__db, false, true) { _connection ->
      executeSetLinkGroupId(this, _connection, _sql, groupId, source, sourceId, idAtSource)
    }
  }

  /**
   * IS NOT is SQLite's null-safe inequality, so the row is written only when the stored value
   * differs. For example, clearing a parent that is already NULL gives "NULL IS NOT NULL", which
   * is false, so no row is touched. The new value fills both the SET placeholder and the last
   * WHERE placeholder.
   */
  public override suspend fun updateParentFolderId(source: SourceTypeEntity, sourceId: Long, idAtSource: String, parentFolderIdAtSource: String?): Int {
    val _sql: String = """
        UPDATE tags SET parent_folder_id_at_source = ?
        WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?
          AND parent_folder_id_at_source IS NOT ?
        """
    return performSuspending(__db, false, true) { _connection ->
      executeUpdateParentFolderId(this, _connection, _sql, parentFolderIdAtSource, source, sourceId, idAtSource)
    }
  }

  /**
   * The same guard as updateParentFolderId applies. Setting true on a row holding 1 writes
   * nothing, while a row holding NULL differs from both true and false and is always written.
   */
  public override suspend fun updateHasOrder(source: SourceTypeEntity, sourceId: Long, idAtSource: String, hasOrder: Boolean): Int {
    val _sql: String = """
        UPDATE tags SET has_order = ?
        WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?
          AND has_order IS NOT ?
        """
    return performSuspending(__db, false, true) { _connection ->
      executeUpdateHasOrder(this, _connection, _sql, hasOrder, source, sourceId, idAtSource)
    }
  }

  /**
   * Reads only the link_group_id of one tag by key; the SQL, this DAO and the key parts are handed
   * to LinkGroupIdQuery.
   */
  public override suspend fun getLinkGroupId(source: SourceTypeEntity, sourceId: Long, idAtSource: String): Long? {
    val _sql: String = "SELECT link_group_id FROM tags WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?"
    return performSuspending(__db, true, false) { _connection ->
      LinkGroupIdQuery(_sql, this, source, sourceId, idAtSource)(_connection)
    }
  }

  /**
   * Matches rows on a composed text key, tag_source:source_id:tag_id_at_source. Each entry of
   * tagKeys must be built the same way; for example, 'USB:3:abc' for tag_source 'USB', source_id 3
   * and id 'abc'. Keys that match no row produce no entry, so the result can be shorter than
   * tagKeys and need not follow its order.
   */
  public override suspend fun getLinkGroupsForTagKeys(tagKeys: List<String>): List<TagLinkGroupLookupRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The column aliases are the names read back below with getColumnIndexOrThrow. Changing an
    // alias here without changing the lookup makes every call fail.
    _stringBuilder.append("""
        SELECT
            tag_source AS tagSource,
            source_id AS sourceId,
            tag_id_at_source AS tagIdAtSource,
            link_group_id AS linkGroupId
        FROM tags
        WHERE (tag_source || ':' || source_id || ':' || tag_id_at_source) IN (""")
    val _inputSizeTagKeys272: Int = tagKeys.size
    // One text placeholder is made per key. An empty list matches nothing, and repeated keys do
    // not repeat rows.
    appendPlaceholders(_stringBuilder, _inputSizeTagKeys272)
    _stringBuilder.append(""")
        """)
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item in tagKeys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tagSource")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tagIdAtSource")
        // linkGroupId is the only nullable column here. It becomes null for both SQL NULL and an
        // absent column.
        val _columnIndexOfLinkGroupId: Int = getColumnIndex(_stmt, "linkGroupId")
        val _result: MutableList<TagLinkGroupLookupRow> = mutableListOf()
        while (_stmt.step()) {
          val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(_stmt.getText(_columnIndexOfTagSource))
          val _tmpSourceId: Long = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpLinkGroupId: Long? = if (_columnIndexOfLinkGroupId == -1) null else if (_stmt.isNull(_columnIndexOfLinkGroupId)) null else _stmt.getLong(_columnIndexOfLinkGroupId)
          val _item: TagLinkGroupLookupRow = TagLinkGroupLookupRow(tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, linkGroupId = _tmpLinkGroupId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits all other tags that share groupId, excluding the tag named by the key: the NOT around
   * the three-part match removes only that one row. The list is re-emitted after each write to
   * tags.
   */
  public override fun observeSiblings(groupId: Long, source: SourceTypeEntity, sourceId: Long, idAtSource: String): Flow<List<TagEntity>> {
    val _sql: String = "SELECT * FROM tags WHERE link_group_id = ? AND NOT (tag_source = ? AND source_id = ? AND tag_id_at_source = ?)"
    return createFlow(__db, false, arrayOf("tags")) { _connection ->
      _connection.observeSiblingsQuery(_sql, groupId, this, source, sourceId, idAtSource)
    }
  }

  /**
   * Deletes the tag with this key inside a write transaction and returns the number of rows
   * removed, so 0 means no tag had that key.
   */
  public override suspend fun deleteTag(source: SourceTypeEntity, sourceId: Long, idAtSource: String): Int {
    val _sql: String = "DELETE FROM tags WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(source))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, idAtSource)
        _argIndex++
        _stmt.step()
        // getTotalChangedRows reads the change count of the latest write on this connection. It
        // has to be read right after step(), before any other statement runs.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits null both when the tag does not exist and when it has no group, so collectors cannot
   * tell these cases apart from the value alone. A new value is emitted after each write to tags.
   */
  public override fun observeLinkGroupId(source: SourceTypeEntity, sourceId: Long, idAtSource: String): Flow<Long?> {
    val _sql: String = "SELECT link_group_id FROM tags WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?"
    return createFlow(__db, false, arrayOf("tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(source))
        _argIndex++
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex++
        _stmt.bindText(_argIndex, idAtSource)
        _argIndex++
        val _result: Long?
        if (_stmt.step()) {
          // Column 0 is link_group_id, the only selected column.
          _result = if (_stmt.isNull(0)) null else _stmt.getLong(0)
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
   * Reads the statement's current row into a TagEntity by column name, without calling step(), so
   * the caller must already have positioned the statement on a row. Every index comes from
   * getColumnIndex. A missing required column raises IllegalStateException through error(), while
   * a missing nullable column becomes null, so this reader works for results whose column set is
   * not fixed in advance.
   */
  internal fun __entityStatementConverter_comVelnoroP3DataRoomEntitiesTagEntity(statement: SQLiteStatement): TagEntity {
    val _columnIndexOfTagSource: Int = getColumnIndex(statement, "tag_source")
    val _columnIndexOfSourceId: Int = getColumnIndex(statement, "source_id")
    val _columnIndexOfTagIdAtSource: Int = getColumnIndex(statement, "tag_id_at_source")
    val _columnIndexOfName: Int = getColumnIndex(statement, "name")
    val _columnIndexOfPreviousName: Int = getColumnIndex(statement, "previous_name")
    val _columnIndexOfType: Int = getColumnIndex(statement, "type")
    val _columnIndexOfComments: Int = getColumnIndex(statement, "comments")
    val _columnIndexOfStatus: Int = getColumnIndex(statement, "status")
    val _columnIndexOfLinkGroupId: Int = getColumnIndex(statement, "link_group_id")
    val _columnIndexOfParentFolderIdAtSource: Int = getColumnIndex(statement, "parent_folder_id_at_source")
    val _columnIndexOfPlatformListKind: Int = getColumnIndex(statement, "platform_list_kind")
    val _columnIndexOfVisibility: Int = getColumnIndex(statement, "visibility")
    val _columnIndexOfCanGetTracks: Int = getColumnIndex(statement, "can_get_tracks")
    val _columnIndexOfCanAddTracks: Int = getColumnIndex(statement, "can_add_tracks")
    val _columnIndexOfCanRemoveTracks: Int = getColumnIndex(statement, "can_remove_tracks")
    val _columnIndexOfHasOrder: Int = getColumnIndex(statement, "has_order")
    val _columnIndexOfCanReorder: Int = getColumnIndex(statement, "can_reorder")
    val _columnIndexOfAllowsDuplicateTracks: Int = getColumnIndex(statement, "allows_duplicate_tracks")
    val _columnIndexOfCanRenameAtSource: Int = getColumnIndex(statement, "can_rename_at_source")
    val _columnIndexOfCanDeleteAtSource: Int = getColumnIndex(statement, "can_delete_at_source")
    val _columnIndexOfCanPlaceInFolder: Int = getColumnIndex(statement, "can_place_in_folder")
    // Each check runs before the matching read, because -1 is not a valid index for getText or
    // getLong.
    if (_columnIndexOfTagSource == -1) {
      error("Missing column 'tag_source' for a NON-NULL value, column not found in result.")
    }
    val _tmpTagSource: SourceTypeEntity = __converters.fromStringToSourceEnum(statement.getText(_columnIndexOfTagSource))
    if (_columnIndexOfSourceId == -1) {
      error("Missing column 'source_id' for a NON-NULL value, column not found in result.")
    }
    val _tmpSourceId: Long = statement.getLong(_columnIndexOfSourceId)
    if (_columnIndexOfTagIdAtSource == -1) {
      error("Missing column 'tag_id_at_source' for a NON-NULL value, column not found in result.")
    }
    val _tmpTagIdAtSource: String = statement.getText(_columnIndexOfTagIdAtSource)
    if (_columnIndexOfName == -1) {
      error("Missing column 'name' for a NON-NULL value, column not found in result.")
    }
    val _tmpName: String = statement.getText(_columnIndexOfName)
    val _tmpPreviousName: String? = if (_columnIndexOfPreviousName == -1) null else if (statement.isNull(_columnIndexOfPreviousName)) null else statement.getText(_columnIndexOfPreviousName)
    if (_columnIndexOfType == -1) {
      error("Missing column 'type' for a NON-NULL value, column not found in result.")
    }
    val _tmpType: String = statement.getText(_columnIndexOfType)
    val _tmpComments: String? = if (_columnIndexOfComments == -1) null else if (statement.isNull(_columnIndexOfComments)) null else statement.getText(_columnIndexOfComments)
    if (_columnIndexOfStatus == -1) {
      error("Missing column 'status' for a NON-NULL value, column not found in result.")
    }
    val _tmpStatus: TagStatus = __converters.fromStringToTagStatus(statement.getText(_columnIndexOfStatus))
    val _tmpLinkGroupId: Long? = if (_columnIndexOfLinkGroupId == -1) null else if (statement.isNull(_columnIndexOfLinkGroupId)) null else statement.getLong(_columnIndexOfLinkGroupId)
    val _tmpParentFolderIdAtSource: String? = if (_columnIndexOfParentFolderIdAtSource == -1) null else if (statement.isNull(_columnIndexOfParentFolderIdAtSource)) null else statement.getText(_columnIndexOfParentFolderIdAtSource)
    val _tmpPlatformListKind: String? = if (_columnIndexOfPlatformListKind == -1) null else if (statement.isNull(_columnIndexOfPlatformListKind)) null else statement.getText(_columnIndexOfPlatformListKind)
    val _tmpVisibility: String? = if (_columnIndexOfVisibility == -1) null else if (statement.isNull(_columnIndexOfVisibility)) null else statement.getText(_columnIndexOfVisibility)
    val _tmpCanGetTracks: Boolean? = if (_columnIndexOfCanGetTracks == -1) null else if (statement.isNull(_columnIndexOfCanGetTracks)) null else statement.getLong(_columnIndexOfCanGetTracks) != 0L
    val _tmpCanAddTracks: Boolean? = if (_columnIndexOfCanAddTracks == -1) null else if (statement.isNull(_columnIndexOfCanAddTracks)) null else statement.getLong(_columnIndexOfCanAddTracks) != 0L
    val _tmpCanRemoveTracks: Boolean? = if (_columnIndexOfCanRemoveTracks == -1) null else if (statement.isNull(_columnIndexOfCanRemoveTracks)) null else statement.getLong(_columnIndexOfCanRemoveTracks) != 0L
    val _tmpHasOrder: Boolean? = if (_columnIndexOfHasOrder == -1) null else if (statement.isNull(_columnIndexOfHasOrder)) null else statement.getLong(_columnIndexOfHasOrder) != 0L
    val _tmpCanReorder: Boolean? = if (_columnIndexOfCanReorder == -1) null else if (statement.isNull(_columnIndexOfCanReorder)) null else statement.getLong(_columnIndexOfCanReorder) != 0L
    val _tmpAllowsDuplicateTracks: Boolean? = if (_columnIndexOfAllowsDuplicateTracks == -1) null else if (statement.isNull(_columnIndexOfAllowsDuplicateTracks)) null else statement.getLong(_columnIndexOfAllowsDuplicateTracks) != 0L
    val _tmpCanRenameAtSource: Boolean? = if (_columnIndexOfCanRenameAtSource == -1) null else if (statement.isNull(_columnIndexOfCanRenameAtSource)) null else statement.getLong(_columnIndexOfCanRenameAtSource) != 0L
    val _tmpCanDeleteAtSource: Boolean? = if (_columnIndexOfCanDeleteAtSource == -1) null else if (statement.isNull(_columnIndexOfCanDeleteAtSource)) null else statement.getLong(_columnIndexOfCanDeleteAtSource) != 0L
    val _tmpCanPlaceInFolder: Boolean? = if (_columnIndexOfCanPlaceInFolder == -1) null else if (statement.isNull(_columnIndexOfCanPlaceInFolder)) null else statement.getLong(_columnIndexOfCanPlaceInFolder) != 0L
    return TagEntity(tagSource = _tmpTagSource, sourceId = _tmpSourceId, tagIdAtSource = _tmpTagIdAtSource, name = _tmpName, previousName = _tmpPreviousName, type = _tmpType, comments = _tmpComments, status = _tmpStatus, linkGroupId = _tmpLinkGroupId, parentFolderIdAtSource = _tmpParentFolderIdAtSource, platformListKind = _tmpPlatformListKind, visibility = _tmpVisibility, canGetTracks = _tmpCanGetTracks, canAddTracks = _tmpCanAddTracks, canRemoveTracks = _tmpCanRemoveTracks, hasOrder = _tmpHasOrder, canReorder = _tmpCanReorder, allowsDuplicateTracks = _tmpAllowsDuplicateTracks, canRenameAtSource = _tmpCanRenameAtSource, canDeleteAtSource = _tmpCanDeleteAtSource, canPlaceInFolder = _tmpCanPlaceInFolder)
  }

  /**
   * Both lists are empty: this class needs no outside type converters or return-type converters,
   * since it makes its own Converters instance.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
