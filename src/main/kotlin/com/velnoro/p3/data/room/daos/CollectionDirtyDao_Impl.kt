/*
 * Keeps a queue table, collection_dirty, of (tbl, row_id, seq) entries over a RoomDatabase, and
 * checks batches of marked rows against a list of busy source ids. The mark* methods copy the
 * rowids of a parent's child rows into the queue. Their upsert overwrites seq when a (tbl, row_id)
 * pair is already queued. next, nextAfter, count and maxSeq read the queue in seq order. The
 * *ClearOf methods and isListBusy test rows against the busy ids, and deleteCaptured, deleteUpTo
 * and clear remove entries. Reads call performSuspending with (true, false) and writes with
 * (false, true). Several methods pass their SQL and arguments to separately named helpers and
 * return whatever those helpers produce.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.performSuspending

import com.velnoro.p3.data.room.entities.CollectionDirtyEntity

import kotlin.collections.emptyList
import kotlin.reflect.KClass

/**
 * Generated-style implementation of CollectionDirtyDao. Each query method builds its SQL string
 * before calling performSuspending, because every IN list needs one "?" per element and so the
 * text changes with the list sizes.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER")
public class CollectionDirtyDao_Impl(
  __db: RoomDatabase,
) : CollectionDirtyDao {
  /**
   * The database every call runs against. It is set once in init and never reassigned.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * Returns up to limit queue entries with the lowest seq values. The SQL and limit go to
   * CollectionDirtyDaoNext, which runs against the connection performSuspending supplies.
   */
  override suspend fun next(limit: Int): List<CollectionDirtyEntity> {
  val _sql: String = "SELECT * FROM collection_dirty ORDER BY seq ASC LIMIT ?"
  return performSuspending(__db, true, false) { _connection ->
    CollectionDirtyDaoNext(_sql, limit)(_connection)
  }
}

  /**
   * Keyset paging over the queue. Passing the last seq of the previous page gives the entries
   * strictly after it. With seqs 3, 5, 9 and limit 2, next gives 3 and 5, and nextAfter(5, 2)
   * gives 9.
   */
  override suspend fun nextAfter(afterSeq: Long, limit: Int): List<CollectionDirtyEntity> {
  val _sql: String = "SELECT * FROM collection_dirty WHERE seq > ? ORDER BY seq ASC LIMIT ?"
  return performSuspending(__db, true, false) { _connection ->
    nextAfterQuery(_connection, _sql, afterSeq, limit)
  }
}

  /**
   * Counts all queued entries, including several entries that share one seq.
   */
  override suspend fun count(): Long {
  val _sql: String = "SELECT COUNT(*) FROM collection_dirty"
  return performSuspending(__db, true, false) { _connection ->
    val _statement = _connection.prepare(_sql)
    try {
      // COUNT(*) yields one row even on an empty table, so the first step normally succeeds and
      // the result is 0 for an empty queue.
      return@performSuspending if (_statement.step()) {
        val _result: Long
        _result = _statement.getLong(0)
        _result
      } else  {
        // Reached only if the statement produces no row at all.
        error("The query result was empty, but a single row was expected to be returned.")
      }
    } finally {
      // The statement is closed in finally, so it is released even when getLong or error throws.
      _statement.close()
    }
  }
}

  override suspend fun maxSeq(): Long {
  // COALESCE turns the NULL that MAX returns for an empty table into 0. An empty queue therefore
  // reports 0, not an error.
  val _sql: String = "SELECT COALESCE(MAX(seq), 0) FROM collection_dirty"
  return performSuspending(__db, true, false) { _connection ->
    CollectionDirtyDaoMaxSeq(_sql)(_connection)
  }
}

  /**
   * Returns those tracks rowids from rowIds whose track has at least one source_tracks child and
   * no child whose source_id is in busy. A track with no source_tracks children is never returned.
   */
  override suspend fun tracksClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT t.rowid FROM tracks t WHERE t.rowid IN (")
    val _inputSize: Int = rowIds.size
    // appendPlaceholders writes one comma-separated "?" per element. With rowIds of size 3 and
    // busy of size 2, the SQL holds 5 placeholders: the rowids first, then the busy ids.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // This EXISTS keeps out tracks that have no source_tracks rows at all, so childless tracks are
    // not reported as clear.
    _stringBuilder.append("            AND EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = t.track_id)")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND NOT EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = t.track_id AND st.source_id IN (")
    // In SQLite an empty list makes IN false. With an empty busy list this NOT EXISTS is always
    // true, and the method returns every rowid that passes the EXISTS test.
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append("))")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      TracksClearOfStatement(_sql, rowIds, rowIds.size, busy)(_connection)
    }
}

  /**
   * Returns source_tracks rowids whose own source is not busy and whose track has no sibling (same
   * parent_track_id) from a busy source. A row from an idle source is therefore held back when any
   * sibling of its track comes from a busy source.
   */
  override suspend fun sourceTracksClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT st.rowid FROM source_tracks st WHERE st.rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // First use of busy. With 2 rowids and 3 busy ids the SQL holds 2 + 3 + 3 = 8 placeholders, in
    // that order. The helper receives both list sizes.
    _stringBuilder.append("            AND st.source_id NOT IN (")
    val _inputSize_1: Int = busy.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // The alias b scans source_tracks again, so this subquery sees every row for the same
    // parent_track_id, including the outer row.
    _stringBuilder.append("            AND NOT EXISTS (SELECT 1 FROM source_tracks b WHERE b.parent_track_id = st.parent_track_id AND b.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append("))")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      sourceTracksClearOfQuery(_connection, _sql, rowIds, rowIds.size, busy, busy.size)
    }
}

  /**
   * Same filter as tracksClearOf, applied to track_albums rows through their track_id. A link row
   * is clear only when its track has source_tracks children and none of them come from a busy
   * source.
   */
  override suspend fun trackAlbumsClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT x.rowid FROM track_albums x WHERE x.rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id)")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND NOT EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id AND st.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append("))")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      trackAlbumsClearOfQuery(_connection, _sql, rowIds, rowIds.size, busy)
    }
}

  /**
   * Same filter as trackAlbumsClearOf, applied to track_artists. It needs rowIds plus one copy of
   * busy as placeholders.
   */
  override suspend fun trackArtistsClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT x.rowid FROM track_artists x WHERE x.rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id)")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND NOT EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id AND st.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append("))")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      trackArtistsClearOfQuery(_connection, _sql, rowIds, rowIds.size, busy)
    }
}

  /**
   * Same filter as trackAlbumsClearOf, applied to track_genres. It needs rowIds plus one copy of
   * busy as placeholders.
   */
  override suspend fun trackGenresClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT x.rowid FROM track_genres x WHERE x.rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id)")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND NOT EXISTS (SELECT 1 FROM source_tracks st WHERE st.parent_track_id = x.track_id AND st.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append("))")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      trackGenresClearOfQuery(_connection, _sql, rowIds, rowIds.size, busy)
    }
}

  /**
   * Returns albums rowids that no busy source reaches by any of three paths: a direct
   * album_sources row, a source track of the album whose track has a busy sibling, or a track
   * linked through track_albums that has a busy source track. There is no EXISTS requirement, so
   * an album with no references at all is returned.
   */
  override suspend fun albumsClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT a.rowid FROM albums a WHERE a.rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // First of three busy lists. The SQL holds rowIds.size + 3 * busy.size placeholders, so with 2
    // rowids and 2 busy ids the statement binds 8 values.
    _stringBuilder.append("            AND NOT EXISTS (SELECT 1 FROM album_sources s WHERE s.album_id = a.album_id AND s.source_id IN (")
    val _inputSize_1: Int = busy.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append("))")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND NOT EXISTS (")
    _stringBuilder.append("\n")
    // The self-join on parent_track_id widens the test from the album's own source tracks to every
    // source track of the same track.
    _stringBuilder.append("                SELECT 1 FROM source_tracks st JOIN source_tracks b ON b.parent_track_id = st.parent_track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("                WHERE st.album_id = a.album_id AND b.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND NOT EXISTS (")
    _stringBuilder.append("\n")
    // Covers tracks attached to the album only through track_albums, which the source_tracks path
    // above does not see.
    _stringBuilder.append("                SELECT 1 FROM track_albums ta JOIN source_tracks b ON b.parent_track_id = ta.track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("                WHERE ta.album_id = a.album_id AND b.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _statement = _connection.prepare(_sql)
      try {
        // Placeholders are numbered from 1. The counter carries across the loops so each value
        // lands in the next slot in the order the SQL text was written.
        var _argIndex: Int = 1
        for (_rowId in rowIds) {
          _statement.bindLong(_argIndex, _rowId)
          _argIndex++
        }
        // These three identical loops bind busy once for each of the three busy lists in the SQL.
        // Dropping or reordering a loop shifts every later value into the wrong slot.
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        // Collects the first column of every result row, so an empty match yields an empty list.
        return@performSuspending buildList {
          while (_statement.step()) {
            val _item: Long
            _item = _statement.getLong(0)
            add(_item)
          }
        }
      } finally {
        // Closing in finally releases the statement even when a bind or step throws.
        _statement.close()
      }
    }
}

  /**
   * Combines the direct source test of sourceTracksClearOf with the three album paths of
   * albumsClearOf. An album_sources row is clear only if its own source is idle and its album is
   * not reached by any busy source.
   */
  override suspend fun albumSourcesClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT x.rowid FROM album_sources x WHERE x.rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // First of four busy lists. With 3 rowids and 2 busy ids the SQL holds 3 + 4 * 2 = 11
    // placeholders.
    _stringBuilder.append("            AND x.source_id NOT IN (")
    val _inputSize_1: Int = busy.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND NOT EXISTS (SELECT 1 FROM album_sources s WHERE s.album_id = x.album_id AND s.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append("))")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND NOT EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                SELECT 1 FROM source_tracks st JOIN source_tracks b ON b.parent_track_id = st.parent_track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("                WHERE st.album_id = x.album_id AND b.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND NOT EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                SELECT 1 FROM track_albums ta JOIN source_tracks b ON b.parent_track_id = ta.track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("                WHERE ta.album_id = x.album_id AND b.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _statement = _connection.prepare(_sql)
      try {
        // The binding order below follows the text: rowIds, then busy four times.
        var _argIndex: Int = 1
        for (_rowId in rowIds) {
          _statement.bindLong(_argIndex, _rowId)
          _argIndex++
        }
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        // The fourth busy loop fills the track_albums list. Its count has to match the number of
        // appendPlaceholders calls made for busy above.
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        return@performSuspending buildList {
          while (_statement.step()) {
            val _item: Long
            _item = _statement.getLong(0)
            add(_item)
          }
        }
      } finally {
        _statement.close()
      }
    }
}

  /**
   * Returns images rowids that are used as a cover by at least one track, album or source track,
   * and that are not used by anything a busy source reaches. Images with no cover use are never
   * returned.
   */
  override suspend fun imagesClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT i.rowid FROM images i WHERE i.rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // This OR group is the requirement that the image is in use somewhere. It is the reason unused
    // images are excluded.
    _stringBuilder.append("            AND (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                EXISTS (SELECT 1 FROM tracks t WHERE t.track_cover_image_id = i.image_id)")
    _stringBuilder.append("\n")
    _stringBuilder.append("                OR EXISTS (SELECT 1 FROM albums a WHERE a.album_cover_image_id = i.image_id)")
    _stringBuilder.append("\n")
    _stringBuilder.append("                OR EXISTS (SELECT 1 FROM source_tracks st WHERE st.track_cover_image_id = i.image_id)")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    // Excludes images that are the cover of a track which has a source track from a busy source.
    _stringBuilder.append("            AND NOT EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                SELECT 1 FROM tracks t JOIN source_tracks b ON b.parent_track_id = t.track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("                WHERE t.track_cover_image_id = i.image_id AND b.source_id IN (")
    val _inputSize_1: Int = busy.size
    appendPlaceholders(_stringBuilder, _inputSize_1)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    // Excludes images that are the cover of a source track whose track has any sibling from a busy
    // source.
    _stringBuilder.append("            AND NOT EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                SELECT 1 FROM source_tracks st JOIN source_tracks b ON b.parent_track_id = st.parent_track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("                WHERE st.track_cover_image_id = i.image_id AND b.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    // Excludes images that are the cover of an album reached by a busy source, using the same
    // three paths as albumsClearOf. This brings the busy lists to five in total.
    _stringBuilder.append("            AND NOT EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                SELECT 1 FROM albums a WHERE a.album_cover_image_id = i.image_id AND (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    EXISTS (SELECT 1 FROM album_sources s WHERE s.album_id = a.album_id AND s.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append("))")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    OR EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                        SELECT 1 FROM source_tracks st JOIN source_tracks b ON b.parent_track_id = st.parent_track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("                        WHERE st.album_id = a.album_id AND b.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    )")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    OR EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                        SELECT 1 FROM track_albums ta JOIN source_tracks b ON b.parent_track_id = ta.track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("                        WHERE ta.album_id = a.album_id AND b.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    )")
    _stringBuilder.append("\n")
    _stringBuilder.append("                )")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _statement = _connection.prepare(_sql)
      try {
        // The bind order is rowIds, then busy five times. With 1 rowid and 2 busy ids that is 11
        // values.
        var _argIndex: Int = 1
        for (_rowId in rowIds) {
          _statement.bindLong(_argIndex, _rowId)
          _argIndex++
        }
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        for (_busyId in busy) {
          _statement.bindLong(_argIndex, _busyId)
          _argIndex++
        }
        return@performSuspending buildList {
          while (_statement.step()) {
            val _item: Long
            _item = _statement.getLong(0)
            add(_item)
          }
        }
      } finally {
        _statement.close()
      }
    }
}

  /**
   * Unlike the sibling filters, this one compares the instance's own id column with busy, not a
   * source_id column.
   */
  override suspend fun sourceInstancesClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT rowid FROM source_instances WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The text is built without newlines. With 2 rowids and 1 busy id it reads "... IN (?,?) AND
    // id NOT IN (?)".
    _stringBuilder.append(") AND id NOT IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      sourceInstancesClearOfQuery(_connection, _sql, rowIds, rowIds.size, busy)
    }
}

  /**
   * Returns library_folders rowids whose source_id is not busy. An empty busy list makes NOT IN
   * true, so every listed rowid that exists is returned.
   */
  override suspend fun libraryFoldersClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT rowid FROM library_folders WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND source_id NOT IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      libraryFoldersClearOfBlock(_connection, _sql, rowIds, rowIds.size, busy)
    }
}

  /**
   * Same single-column filter as libraryFoldersClearOf, applied to visibility_overrides.source_id.
   */
  override suspend fun visibilityOverridesClearOf(rowIds: List<Long>, busy: List<Long>):
      List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT rowid FROM visibility_overrides WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND source_id NOT IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      VisibilityOverridesClearOfStatement(_sql, rowIds, rowIds.size, busy)(_connection)
    }
}

  /**
   * Same single-column filter as libraryFoldersClearOf, applied to source_default_tags.source_id.
   */
  override suspend fun sourceDefaultTagsClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT rowid FROM source_default_tags WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND source_id NOT IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      sourceDefaultTagsClearOfQuery(_connection, _sql, rowIds, rowIds.size, busy)
    }
}

  /**
   * Returns link_groups rowids for which no tag in the group belongs to a busy source. A group
   * with no tags is returned, because NOT EXISTS holds for it.
   */
  override suspend fun linkGroupsClearOf(rowIds: List<Long>, busy: List<Long>): List<Long> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT g.rowid FROM link_groups g WHERE g.rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            AND NOT EXISTS (SELECT 1 FROM tags t WHERE t.link_group_id = g.id AND t.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append("))")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      linkGroupsClearOfBlock(_connection, _sql, rowIds, rowIds.size, busy)
    }
}

  /**
   * Loads the list key (tag_source, source_id, tag_id_at_source) of each given tags row. The
   * aliases match the MarkedListRow property names. Rowids that no longer exist are simply absent
   * from the result.
   */
  override suspend fun markedTagLists(rowIds: List<Long>): List<MarkedListRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT rowid AS rowId, tag_source AS tagSource, source_id AS sourceId, tag_id_at_source AS tagIdAtSource FROM tags WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      CollectionDirtyDaoMarkedTagLists(_sql, rowIds)(_connection)
    }
}

  /**
   * Same projection as markedTagLists, read from source_track_tags.
   */
  override suspend fun markedMembershipLists(rowIds: List<Long>): List<MarkedListRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT rowid AS rowId, tag_source AS tagSource, source_id AS sourceId, tag_id_at_source AS tagIdAtSource FROM source_track_tags WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      CollectionDirtyDaoMarkedMembershipLists(_sql, rowIds)(_connection)
    }
}

  /**
   * Same projection as markedTagLists, read from source_track_playlist_positions.
   */
  override suspend fun markedPositionLists(rowIds: List<Long>): List<MarkedListRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT rowid AS rowId, tag_source AS tagSource, source_id AS sourceId, tag_id_at_source AS tagIdAtSource FROM source_track_playlist_positions WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      CollectionDirtyDaoMarkedPositionLists(_sql, rowIds)(_connection)
    }
}

  override suspend fun markedSnapshotLists(rowIds: List<Long>): List<MarkedListRow> {
    val _stringBuilder: StringBuilder = StringBuilder()
    // Snapshots are selected without a tag_source column. A constant empty text fills tagSource so
    // the rows keep the same MarkedListRow shape.
    _stringBuilder.append("SELECT rowid AS rowId, '' AS tagSource, source_id AS sourceId, tag_id_at_source AS tagIdAtSource FROM snapshots WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      CollectionDirtyDaoMarkedSnapshotLists(_sql, rowIds)(_connection)
    }
}

  /**
   * Returns true when a list identified by (tagSource, sourceId, tagIdAtSource) is touched by any
   * busy source. It checks the list's own source, a linked tag from a busy source, a busy source's
   * default tag, and member tracks or playlist positions that have a busy sibling source.
   */
  override suspend fun isListBusy(
    tagSource: String,
    sourceId: Long,
    tagIdAtSource: String,
    busy: List<Long>,
  ): Boolean {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT")
    _stringBuilder.append("\n")
    _stringBuilder.append("            ")
    // This lone placeholder is tested against the first busy list. The full statement holds 17
    // single placeholders plus five busy lists, so with 2 busy ids it binds 27 values.
    _stringBuilder.append("?")
    _stringBuilder.append(" IN (")
    val _inputSize: Int = busy.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                SELECT 1 FROM tags l")
    _stringBuilder.append("\n")
    // Each tag_source test is written as "? = '' OR column = ?". The comparison against the empty
    // literal decides whether the tag_source column is checked at all.
    _stringBuilder.append("                WHERE (")
    _stringBuilder.append("?")
    _stringBuilder.append(" = '' OR l.tag_source = ")
    _stringBuilder.append("?")
    _stringBuilder.append(") AND l.source_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND l.tag_id_at_source = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    // Matches the tag row for this list, then asks whether its link group contains any tag from a
    // busy source. The IS NOT NULL keeps NULL group ids out of the inner list.
    _stringBuilder.append("                    AND l.link_group_id IN (SELECT b.link_group_id FROM tags b WHERE b.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(") AND b.link_group_id IS NOT NULL)")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                SELECT 1 FROM source_default_tags d")
    _stringBuilder.append("\n")
    _stringBuilder.append("                WHERE d.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(") AND (")
    _stringBuilder.append("?")
    _stringBuilder.append(" = '' OR d.tag_source = ")
    _stringBuilder.append("?")
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // This branch matches the list's source through d.tag_source_id. d.source_id is the column
    // tested against busy.
    _stringBuilder.append("                    AND d.tag_source_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND d.tag_id_at_source = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR EXISTS (")
    _stringBuilder.append("\n")
    _stringBuilder.append("                SELECT 1 FROM source_track_tags m")
    _stringBuilder.append("\n")
    _stringBuilder.append("                JOIN source_tracks st ON st.id = m.source_track_id")
    _stringBuilder.append("\n")
    // The self-join on parent_track_id means a member track counts as busy if any source track of
    // the same track comes from a busy source, not only the member's own source track.
    _stringBuilder.append("                JOIN source_tracks b ON b.parent_track_id = st.parent_track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("                WHERE (")
    _stringBuilder.append("?")
    _stringBuilder.append(" = '' OR m.tag_source = ")
    _stringBuilder.append("?")
    _stringBuilder.append(") AND m.source_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND m.tag_id_at_source = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    AND b.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    _stringBuilder.append("            OR EXISTS (")
    _stringBuilder.append("\n")
    // Same test as the membership branch, applied to playlist positions of the list.
    _stringBuilder.append("                SELECT 1 FROM source_track_playlist_positions p")
    _stringBuilder.append("\n")
    _stringBuilder.append("                JOIN source_tracks st ON st.id = p.source_track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("                JOIN source_tracks b ON b.parent_track_id = st.parent_track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("                WHERE (")
    _stringBuilder.append("?")
    _stringBuilder.append(" = '' OR p.tag_source = ")
    _stringBuilder.append("?")
    _stringBuilder.append(") AND p.source_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND p.tag_id_at_source = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    _stringBuilder.append("                    AND b.source_id IN (")
    appendPlaceholders(_stringBuilder, busy.size)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("            )")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    // The helper receives sourceId, tagSource and tagIdAtSource once each, together with busy and
    // its size, and has to fill all 27-style slots in text order.
    return performSuspending(__db, true, false) { _connection ->
      isListBusyBlock(_connection, _sql, sourceId, busy, busy.size, tagSource, tagIdAtSource)
    }
}

  /**
   * Removes queue entries of one table for the given rowids, but only those whose seq is not above
   * seq.
   */
  override suspend fun deleteCaptured(
    table: String,
    rowIds: List<Long>,
    seq: Long,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM collection_dirty WHERE tbl = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND row_id IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    // The seq bound protects entries that were re-marked after capture. The mark* upserts
    // overwrite seq, so a row captured at seq 10 and marked again at seq 12 survives
    // deleteCaptured(table, ids, 10).
    _stringBuilder.append(") AND seq <= ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    // Writes pass (false, true) to performSuspending, the reverse of the read calls.
    performSuspending(__db, false, true) { _connection ->
      val _statement = _connection.prepare(_sql)
      try {
        // Bind order follows the text: table name in slot 1, then each rowid, then seq in the last
        // slot. With 3 rowids, seq goes in slot 5.
        var _argIndex: Int = 1
        _statement.bindText(_argIndex, table)
        _argIndex++
        for (_rowId in rowIds) {
          _statement.bindLong(_argIndex, _rowId)
          _argIndex++
        }
        _statement.bindLong(_argIndex, seq)
        // A DELETE returns no rows, so a single step runs it.
        _statement.step()
      } finally {
        _statement.close()
      }
    }
}

  /**
   * Empties the whole queue, whatever the seq values.
   */
  override suspend fun clear() {
    val _sql: String = "DELETE FROM collection_dirty"
    performSuspending(__db, false, true) { _connection ->
      val _statement = _connection.prepare(_sql)
      try {
        _statement.step()
      } finally {
        _statement.close()
      }
    }
}

  /**
   * Drops every entry with seq at or below seq. Passing the value maxSeq returned earlier clears
   * everything queued up to that point and keeps later entries.
   */
  override suspend fun deleteUpTo(seq: Long) {
    val _sql: String = "DELETE FROM collection_dirty WHERE seq <= ?"
    performSuspending(__db, false, true) { _connection ->
      val _statement = _connection.prepare(_sql)
      try {
        _statement.bindLong(1, seq)
        _statement.step()
      } finally {
        _statement.close()
      }
    }
}

  override suspend fun markSourceChildren(sourceId: Long, seq: Long) {
    // Queues every row of eight child tables that belongs to sourceId. The first "?" is the seq
    // written to each row and the next eight are the source id for each branch. "WHERE true" lets
    // SQLite parse the trailing ON CONFLICT as an upsert clause on INSERT ... SELECT. On conflict,
    // a pair that is already queued takes the new seq instead of being duplicated.
    val _sql: String = "\n        INSERT INTO collection_dirty (tbl, row_id, seq)\n        SELECT tbl, rid, ? FROM (\n        SELECT 'source_tracks' AS tbl, rowid AS rid FROM source_tracks WHERE source_id = ?\n        UNION ALL SELECT 'tags', rowid AS rid FROM tags WHERE source_id = ?\n        UNION ALL SELECT 'library_folders', rowid AS rid FROM library_folders WHERE source_id = ?\n        UNION ALL SELECT 'source_default_tags', rowid AS rid FROM source_default_tags WHERE source_id = ?\n        UNION ALL SELECT 'visibility_overrides', rowid AS rid FROM visibility_overrides WHERE source_id = ?\n        UNION ALL SELECT 'snapshots', rowid AS rid FROM snapshots WHERE source_id = ?\n        UNION ALL SELECT 'source_track_tags', rowid AS rid FROM source_track_tags WHERE source_id = ?\n        UNION ALL SELECT 'source_track_playlist_positions', rowid AS rid FROM source_track_playlist_positions WHERE source_id = ?\n        ) WHERE true\n        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq\n        "
    performSuspending(__db, false, true) { _connection ->
      CollectionDirtyDaoMarkSourceChildren(_sql, seq, sourceId)(_connection)
    }
}

  override suspend fun markListChildren(
    tagSource: String,
    sourceId: Long,
    tagIdAtSource: String,
    seq: Long,
  ) {
    // Queues the members, playlist positions and snapshots of one list. The placeholders are seq,
    // then 3 + 3 + 2 list key values. The snapshots branch matches only source_id and
    // tag_id_at_source.
    val _sql: String = "\n        INSERT INTO collection_dirty (tbl, row_id, seq)\n        SELECT tbl, rid, ? FROM (\n        SELECT 'source_track_tags' AS tbl, rowid AS rid FROM source_track_tags\n            WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?\n        UNION ALL SELECT 'source_track_playlist_positions', rowid AS rid FROM source_track_playlist_positions\n            WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?\n        UNION ALL SELECT 'snapshots', rowid AS rid FROM snapshots\n            WHERE source_id = ? AND tag_id_at_source = ?\n        ) WHERE true\n        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq\n        "
    performSuspending(__db, false, true) { _connection ->
      markListChildrenBlock(_connection, _sql, seq, tagSource, sourceId, tagIdAtSource)
    }
}

  override suspend fun markTrackListChildren(trackId: Long, seq: Long) {
    // Queues every membership and playlist-position row whose source track belongs to trackId. The
    // SQL holds three placeholders: seq, then the track id twice.
    val _sql: String = "\n        INSERT INTO collection_dirty (tbl, row_id, seq)\n        SELECT tbl, rid, ? FROM (\n        SELECT 'source_track_tags' AS tbl, m.rowid AS rid FROM source_track_tags m\n            JOIN source_tracks st ON st.id = m.source_track_id WHERE st.parent_track_id = ?\n        UNION ALL SELECT 'source_track_playlist_positions', p.rowid AS rid FROM source_track_playlist_positions p\n            JOIN source_tracks st ON st.id = p.source_track_id WHERE st.parent_track_id = ?\n        ) WHERE true\n        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq\n        "
    performSuspending(__db, false, true) { _connection ->
      CollectionDirtyDaoMarkTrackListChildren(_sql, seq, trackId)(_connection)
    }
}

  override suspend fun markAlbumChildren(albumId: Long, seq: Long) {
    // Queues every source_tracks row whose album_id is albumId, stamped with seq.
    val _sql: String = "\n        INSERT INTO collection_dirty (tbl, row_id, seq)\n        SELECT tbl, rid, ? FROM (\n        SELECT 'source_tracks' AS tbl, rowid AS rid FROM source_tracks WHERE album_id = ?\n        ) WHERE true\n        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq\n        "
    performSuspending(__db, false, true) { _connection ->
      markAlbumChildrenBlock(_connection, _sql, seq, albumId)
    }
}

  override suspend fun markLinkGroupChildren(linkGroupId: Long, seq: Long) {
    // Queues every tags row in the link group, stamped with seq.
    val _sql: String = "\n        INSERT INTO collection_dirty (tbl, row_id, seq)\n        SELECT tbl, rid, ? FROM (\n        SELECT 'tags' AS tbl, rowid AS rid FROM tags WHERE link_group_id = ?\n        ) WHERE true\n        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq\n        "
    performSuspending(__db, false, true) { _connection ->
      markLinkGroupChildrenBlock(_connection, _sql, seq, linkGroupId)
    }
}

  override suspend fun markImageChildren(imageId: Long, seq: Long) {
    // Queues the tracks and albums that use imageId as their cover. The SQL holds three
    // placeholders: seq, then the image id twice.
    val _sql: String = "\n        INSERT INTO collection_dirty (tbl, row_id, seq)\n        SELECT tbl, rid, ? FROM (\n        SELECT 'tracks' AS tbl, rowid AS rid FROM tracks WHERE track_cover_image_id = ?\n        UNION ALL SELECT 'albums', rowid AS rid FROM albums WHERE album_cover_image_id = ?\n        ) WHERE true\n        ON CONFLICT (tbl, row_id) DO UPDATE SET seq = excluded.seq\n        "
    performSuspending(__db, false, true) { _connection ->
      markImageChildrenBlock(_connection, _sql, seq, imageId)
    }
}

  /**
   * Both lists are empty, so this DAO declares no column converters and no return-type converters.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
