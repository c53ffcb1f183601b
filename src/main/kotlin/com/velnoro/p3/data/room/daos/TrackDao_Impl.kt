/*
 * Implements TrackDao over a Room database for track rows, their tag and album links, sync
 * tombstones and fill-in updates of single tracks. Inserts, updates and deletes of whole
 * TrackEntity values go through three statement adapters, built once in init. The other methods
 * either prepare SQL on a connection from performSuspending or createFlow, bind arguments, step
 * through rows and close the statement in a finally block, or hand the SQL to package-level
 * helpers, sometimes together with this DAO. Suspend reads run read-only outside a transaction,
 * and writes run on a writable connection inside one. Flow methods re-run their query whenever
 * Room reports a change to a table they list, and rows become TrackEntity through mappers that
 * find columns by name.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import com.velnoro.p3.data.room.daos.getCommonTagsForTracks as commonTagsForTracks
import androidx.room3.RoomRawQuery
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndex
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.AlbumEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import com.velnoro.djlibrary.domain.core.QueryStats

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.LocalDate

/**
 * Silences the cast warnings and the naming check that the underscore-prefixed locals and fields
 * would otherwise trigger.
 */
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "LocalVariableName",
)
/**
 * Takes the RoomDatabase whose connections every method below uses; the adapters and the
 * Converters instance are created once per DAO and reused for all calls.
 */
public class TrackDao_Impl(
    __db: RoomDatabase,
) : TrackDao {
  /**
   * Database handle passed to performSuspending and createFlow. It is internal rather than
   * private, so module code that receives this DAO can read it.
   */
  internal val __db: RoomDatabase

  /**
   * Builds and binds the INSERT OR REPLACE statement for a TrackEntity; insertTrack and
   * insertAllTracks both use it.
   */
  private val __insertAdapterOfTrackEntity: EntityInsertAdapter<TrackEntity>

  /**
   * Single Converters instance that turns LocalDate into text and back, and turns SourceTypeEntity
   * into the text stored in tag columns.
   */
  internal val __converters: Converters = Converters()

  /**
   * Removes one TrackEntity row; its statement comes from TrackDeleteAdapter, and deleteTrack is
   * its only caller here.
   */
  private val __deleteAdapterOfTrackEntity: EntityDeleteOrUpdateAdapter<TrackEntity>

  /**
   * Rewrites every column of the row whose track_id equals the entity's; updateTrack is its only
   * caller.
   */
  private val __updateAdapterOfTrackEntity: EntityDeleteOrUpdateAdapter<TrackEntity>
  init {
    this.__db = __db
    // The column list in createQuery and the order of bind calls must stay in step, because
    // parameters 1 to 16 are matched by position.
    this.__insertAdapterOfTrackEntity = object : EntityInsertAdapter<TrackEntity>() {
      // nullif(?, 0) writes NULL instead of 0 into track_id, so an entity whose trackId is still 0
      // is not stored under key 0; insertAndReturnId then reports the rowid of the written row.
      // With OR REPLACE, a row that clashes on a key or unique column is deleted and the new row
      // is written in its place.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `tracks` (`track_id`,`sync_id`,`title`,`bpm`,`key_note`,`release_date`,`label`,`duration_seconds`,`star_rating`,`comments`,`color_id`,`track_cover_image_id`,`last_non_tangle_added_at`,`title_norm`,`sync_provisional`,`updated_at_ms`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Each nullable field is read once and bound as NULL when absent. syncId, title, titleNorm,
      // syncProvisional and updatedAtMs are always bound as values.
      protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
        statement.bindLong(1, entity.trackId)
        statement.bindText(2, entity.syncId)
        statement.bindText(3, entity.title)
        // bpm is widened to Double for binding and narrowed back to Float when read, so a value
        // such as 128.5f survives the round trip unchanged.
        val _tmpBpm: Float? = entity.bpm
        if (_tmpBpm == null) {
          statement.bindNull(4)
        } else {
          statement.bindDouble(4, _tmpBpm.toDouble())
        }
        val _tmpKeyNote: String? = entity.keyNote
        if (_tmpKeyNote == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpKeyNote)
        }
        val _tmpReleaseDate: LocalDate? = entity.releaseDate
        // releaseDate is stored as the text that localDateToString returns. A null result, whether
        // from a null date or from the converter, binds NULL.
        val _tmp: String? = __converters.localDateToString(_tmpReleaseDate)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp)
        }
        val _tmpLabel: String? = entity.label
        if (_tmpLabel == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLabel)
        }
        val _tmpDurationSeconds: Int? = entity.durationSeconds
        if (_tmpDurationSeconds == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDurationSeconds.toLong())
        }
        val _tmpStarRating: Int? = entity.starRating
        if (_tmpStarRating == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpStarRating.toLong())
        }
        val _tmpComments: String? = entity.comments
        if (_tmpComments == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpComments)
        }
        val _tmpColorId: Int? = entity.colorId
        if (_tmpColorId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpColorId.toLong())
        }
        val _tmpCoverImageId: Long? = entity.coverImageId
        if (_tmpCoverImageId == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpCoverImageId)
        }
        val _tmpLastNonTangleAddedAt: Long? = entity.lastNonTangleAddedAt
        if (_tmpLastNonTangleAddedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpLastNonTangleAddedAt)
        }
        statement.bindText(14, entity.titleNorm)
        // The Boolean is stored as an integer, true as 1 and false as 0, which matches the
        // non-zero test used when sync_provisional is read back.
        val _tmp_1: Int = if (entity.syncProvisional) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        statement.bindLong(16, entity.updatedAtMs)
      }
    }
    this.__deleteAdapterOfTrackEntity = TrackDeleteAdapter()
    // Binds the same 16 values in the same order as the insert adapter, then binds trackId again
    // as parameter 17 for the WHERE clause.
    this.__updateAdapterOfTrackEntity = object : EntityDeleteOrUpdateAdapter<TrackEntity>() {
      // OR ABORT makes a constraint violation fail this statement with an error and undo its own
      // change. SET also writes track_id, but both it and the WHERE clause use entity.trackId, so
      // a row keeps its key.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `tracks` SET `track_id` = ?,`sync_id` = ?,`title` = ?,`bpm` = ?,`key_note` = ?,`release_date` = ?,`label` = ?,`duration_seconds` = ?,`star_rating` = ?,`comments` = ?,`color_id` = ?,`track_cover_image_id` = ?,`last_non_tangle_added_at` = ?,`title_norm` = ?,`sync_provisional` = ?,`updated_at_ms` = ? WHERE `track_id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
        statement.bindLong(1, entity.trackId)
        statement.bindText(2, entity.syncId)
        statement.bindText(3, entity.title)
        val _tmpBpm: Float? = entity.bpm
        if (_tmpBpm == null) {
          statement.bindNull(4)
        } else {
          statement.bindDouble(4, _tmpBpm.toDouble())
        }
        val _tmpKeyNote: String? = entity.keyNote
        if (_tmpKeyNote == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpKeyNote)
        }
        val _tmpReleaseDate: LocalDate? = entity.releaseDate
        val _tmp: String? = __converters.localDateToString(_tmpReleaseDate)
        if (_tmp == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmp)
        }
        val _tmpLabel: String? = entity.label
        if (_tmpLabel == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLabel)
        }
        val _tmpDurationSeconds: Int? = entity.durationSeconds
        if (_tmpDurationSeconds == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpDurationSeconds.toLong())
        }
        val _tmpStarRating: Int? = entity.starRating
        if (_tmpStarRating == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpStarRating.toLong())
        }
        val _tmpComments: String? = entity.comments
        if (_tmpComments == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpComments)
        }
        val _tmpColorId: Int? = entity.colorId
        if (_tmpColorId == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpColorId.toLong())
        }
        val _tmpCoverImageId: Long? = entity.coverImageId
        if (_tmpCoverImageId == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpCoverImageId)
        }
        val _tmpLastNonTangleAddedAt: Long? = entity.lastNonTangleAddedAt
        if (_tmpLastNonTangleAddedAt == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpLastNonTangleAddedAt)
        }
        statement.bindText(14, entity.titleNorm)
        val _tmp_1: Int = if (entity.syncProvisional) 1 else 0
        statement.bindLong(15, _tmp_1.toLong())
        statement.bindLong(16, entity.updatedAtMs)
        // Parameter 17 fills WHERE track_id = ?, so the row rewritten is the one whose key already
        // equals entity.trackId; an id that is not in the table changes nothing and raises no
        // error.
        statement.bindLong(17, entity.trackId)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction and returns the rowid of the inserted or
   * replacing row.
   */
  public override suspend fun insertTrack(track: TrackEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTrackEntity.insertAndReturnId(_connection, track)
  }

  /**
   * Writes the whole list inside one transaction, so an exception on any element also rolls back
   * the elements written before it; an empty list writes nothing.
   */
  public override suspend fun insertAllTracks(tracks: List<TrackEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTrackEntity.insert(_connection, tracks)
  }

  /**
   * Deletes through the delete adapter inside a write transaction; the number of rows removed is
   * not passed back to the caller.
   */
  public override suspend fun deleteTrack(track: TrackEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfTrackEntity.handle(_connection, track)
  }

  /**
   * Updates inside a write transaction; the caller is not told whether any row matched.
   */
  public override suspend fun updateTrack(track: TrackEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfTrackEntity.handle(_connection, track)
  }

  /**
   * Read-only and without a transaction. GetTrackByIdAction receives the SQL, the id and this DAO,
   * and is invoked with the connection.
   */
  public override suspend fun getTrackById(trackId: Long): TrackEntity? {
    val _sql: String = "SELECT * FROM tracks WHERE track_id = ?"
    return performSuspending(__db, true, false) { _connection ->
      GetTrackByIdAction(_sql, trackId, this)(_connection)
    }
  }

  /**
   * LIMIT 1 keeps at most one row, so if several rows shared a sync_id, one of them would come
   * back in no defined order.
   */
  public override suspend fun getTrackBySyncId(syncId: String): TrackEntity? {
    val _sql: String = "SELECT * FROM tracks WHERE sync_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      GetTrackBySyncIdAction(_sql, syncId, this)(_connection)
    }
  }

  /**
   * Returns tracks whose sync_meta entry for entity_type 'track' is marked deleted and whose
   * sync_id does not appear as old_sync_id in any entity_aliases row, ordered by track_id.
   * getAbsorbedTracksWithTombstonedSyncMeta keeps exactly the tracks that do have such an alias,
   * so together the two split tombstoned tracks into two lists with no track in both.
   */
  public override suspend fun getTracksWithTombstonedSyncMeta(): List<TrackEntity> {
    val _sql: String = """
        |
        |        SELECT t.* FROM tracks t
        |        JOIN sync_meta m ON m.entity_type = 'track' AND m.entity_key = t.sync_id
        |        WHERE m.deleted = 1
        |          AND NOT EXISTS (SELECT 1 FROM entity_aliases a WHERE a.old_sync_id = t.sync_id)
        |        ORDER BY t.track_id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      tracksWithTombstonedSyncMeta(this, _connection, _sql)
    }
  }

  /**
   * Same join and filter as getTracksWithTombstonedSyncMeta, except EXISTS replaces NOT EXISTS: it
   * keeps only tombstoned tracks whose sync_id is recorded as an alias's old id.
   */
  public override suspend fun getAbsorbedTracksWithTombstonedSyncMeta(): List<TrackEntity> {
    val _sql: String = """
        |
        |        SELECT t.* FROM tracks t
        |        JOIN sync_meta m ON m.entity_type = 'track' AND m.entity_key = t.sync_id
        |        WHERE m.deleted = 1
        |          AND EXISTS (SELECT 1 FROM entity_aliases a WHERE a.old_sync_id = t.sync_id)
        |        ORDER BY t.track_id ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Closing the statement in finally releases it even when step or row mapping throws.
      try {
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackEntity
          // toTrackEntity finds columns by name, which is why the t.* projection of this join maps
          // the same way as SELECT * on tracks.
          _item = _stmt.toTrackEntity()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Compares the stored title_norm exactly and does no normalising here, so the caller must pass
   * an already normalised title. LIMIT 1 returns one of possibly several tracks that share it.
   */
  public override suspend fun getTrackByTitleNorm(titleNorm: String): TrackEntity? {
    val _sql: String = "SELECT * FROM tracks WHERE title_norm = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      GetTrackByTitleNormAction(_sql, titleNorm, this)(_connection)
    }
  }

  /**
   * Loads every track at once, sorted by title using the column's own collation.
   */
  public override suspend fun getAllTracks(): List<TrackEntity> {
    val _sql: String = "SELECT * FROM tracks ORDER BY title ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackEntity
          _item = _stmt.toTrackEntity()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ordering by track_id gives each row a fixed place in the sequence. For example, limit 500 with
   * offset 1000 returns the 1001st to 1500th tracks by id, provided no rows are inserted or
   * deleted between calls.
   */
  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int):
      List<TrackEntity> {
    val _sql: String = "SELECT * FROM tracks ORDER BY track_id ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      pagedForCollectionBackup(_connection, _sql, limit, offset)
    }
  }

  /**
   * Selects by SQLite rowid, not by track_id. There is no ORDER BY, so rows come back in whatever
   * order SQLite produces, and a rowid listed twice still yields one row.
   */
  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<TrackEntity>
      {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM tracks WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    // appendPlaceholders writes one '?' per id, separated by commas: three ids give "IN (?,?,?)".
    // An empty list gives "IN ()", which SQLite accepts and which matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indexes start at 1 and follow the list order, matching the placeholders written
        // above. Each id uses one host parameter, so the list size counts against SQLite's
        // parameter limit.
        var _argIndex: Int = 1
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TrackEntity
          _item_1 = _stmt.toTrackEntity()
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches substrings, because the query is wrapped in '%' on both sides: "deep" finds "Deep
   * House Mix". A % or _ inside the query also acts as a LIKE wildcard, and an empty query matches
   * every non-NULL title. By SQLite's default, LIKE ignores case for ASCII letters.
   */
  public override fun searchTracksByTitle(query: String): Flow<List<TrackEntity>> {
    val _sql: String = "SELECT * FROM tracks WHERE title LIKE '%' || ? || '%' ORDER BY title ASC"
    // The Flow runs this block again and emits a new list every time the tracks table changes;
    // each run prepares and closes its own statement.
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackEntity
          _item = _stmt.toTrackEntity()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits each distinct comment that is not NULL and not blank; TRIM removes values made only of
   * spaces. The NOCASE sort orders the values without regard to ASCII case.
   */
  public override fun getDistinctComments(): Flow<List<String>> {
    val _sql: String =
        "SELECT DISTINCT comments FROM tracks WHERE comments IS NOT NULL AND TRIM(comments) != '' ORDER BY comments COLLATE NOCASE ASC"
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Read without a null check, because the WHERE clause has already removed NULL comments.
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
   * Applies the same filter and sort as getDistinctComments to the label column.
   */
  public override fun getDistinctLabels(): Flow<List<String>> {
    val _sql: String =
        "SELECT DISTINCT label FROM tracks WHERE label IS NOT NULL AND TRIM(label) != '' ORDER BY label COLLATE NOCASE ASC"
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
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
   * Limited form of getDistinctComments; the limit applies after sorting, so a limit of 10 returns
   * the first ten values in NOCASE order. A limit of 0 emits empty lists, and SQLite treats a
   * negative limit as no limit.
   */
  public override fun observeDistinctComments(limit: Int): Flow<List<String>> {
    val _sql: String =
        "SELECT DISTINCT comments FROM tracks WHERE comments IS NOT NULL AND TRIM(comments) != '' ORDER BY comments COLLATE NOCASE ASC LIMIT ?"
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      distinctComments(_connection, _sql, limit)
    }
  }

  /**
   * Label counterpart of observeDistinctComments; its only parameter is the limit, bound as a
   * long.
   */
  public override fun observeDistinctLabels(limit: Int): Flow<List<String>> {
    val _sql: String =
        "SELECT DISTINCT label FROM tracks WHERE label IS NOT NULL AND TRIM(label) != '' ORDER BY label COLLATE NOCASE ASC LIMIT ?"
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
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
   * Finds tracks whose title equals trackTitle ignoring case and that are credited to artists from
   * artistNames. Rows are grouped per track and kept only when the number of distinct matching
   * artist names equals artistCount. For example, names ["A","B"] with artistCount 2 keep a track
   * credited to A, B and C, because only the A and B rows pass the IN filter. They drop a track
   * credited only to A, whose count is 1.
   */
  public override suspend fun getTracksForArtistAndTitle(
    artistNames: List<String>,
    trackTitle: String,
    artistCount: Int,
  ): List<TrackEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("    SELECT t.* FROM tracks t")
    _stringBuilder.append("\n")
    _stringBuilder.append("    INNER JOIN track_artists ta ON t.track_id = ta.track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("    WHERE t.title = ")
    _stringBuilder.append("?")
    _stringBuilder.append("  COLLATE NOCASE")
    _stringBuilder.append("\n")
    // The NOCASE collation on the left operand makes the IN test ignore case, so "a" in
    // artistNames matches a stored "A".
    _stringBuilder.append("    AND ta.artist_name COLLATE NOCASE IN (")
    val _inputSize: Int = artistNames.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("    GROUP BY t.track_id")
    _stringBuilder.append("\n")
    // The count placeholder comes after all the name placeholders: the title is parameter 1, the
    // names take 2 through size + 1, and the count is size + 2.
    _stringBuilder.append("    HAVING COUNT(DISTINCT ta.artist_name) = ")
    _stringBuilder.append("?")
    _stringBuilder.append("\n")
    val _sql: String = _stringBuilder.toString()
    // The helper receives _inputSize along with the names; its bindings must follow the SQL order
    // of title, then names, then count.
    return performSuspending(__db, true, false) { _connection ->
      tracksForArtistAndTitle(this, _connection, _sql, trackTitle, artistNames, _inputSize, artistCount)
    }
  }

  /**
   * Pages through tracks in title order, unlike getPagedForCollectionBackup, which pages by
   * track_id.
   */
  public override suspend fun getPagedTracks(limit: Int, offset: Int): List<TrackEntity> {
    val _sql: String = "SELECT * FROM tracks ORDER BY title ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      pagedTracks(_connection, _sql, limit, offset)
    }
  }

  /**
   * Emits the track with this id, or null while no such row exists, and emits again after any
   * change to tracks, including changes to other rows.
   */
  public override fun observeTrackById(trackId: Long): Flow<TrackEntity?> {
    val _sql: String = "SELECT * FROM tracks WHERE track_id = ?"
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        // Only the first step is read; track_id selects at most one row.
        val _result: TrackEntity? = if (_stmt.step()) {
          _stmt.toTrackEntity()
        } else {
          null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns tracks whose track_id is in the list, in no guaranteed order. A repeated id yields one
   * row and an unknown id is skipped, so the result can be shorter than the input.
   */
  public override suspend fun getTracksByIds(trackIds: List<Long>): List<TrackEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM tracks WHERE track_id IN (")
    val _inputSize: Int = trackIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in trackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: TrackEntity
          _item_1 = _stmt.toTrackEntity()
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns albums reached through the track's source tracks. GROUP BY album_id keeps one row per
   * album when several source tracks of this track point to the same album.
   */
  public override suspend fun getAlbumsForTrack(trackId: Long): List<AlbumEntity> {
    val _sql: String = """
        |
        |        SELECT a.* FROM albums a
        |        INNER JOIN source_tracks st ON a.album_id = st.album_id
        |        WHERE st.parent_track_id = ?
        |        GROUP BY a.album_id
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      getAlbumsForTrack(_connection, _sql, trackId)
    }
  }

  /**
   * Returns one row per pair of track and album, with the parent track id aliased as track_id
   * ahead of the album columns. For example, track 1 with two source tracks on album 9, and track
   * 2 also on album 9, give two rows: (1, 9) and (2, 9).
   */
  public override suspend fun getAlbumsForTracks(trackIds: List<Long>): List<TrackAlbumWithAlbum> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        SELECT st.parent_track_id AS track_id, a.* FROM albums a")
    _stringBuilder.append("\n")
    _stringBuilder.append("        INNER JOIN source_tracks st ON a.album_id = st.album_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE st.parent_track_id IN (")
    val _inputSize: Int = trackIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    _stringBuilder.append("        GROUP BY st.parent_track_id, a.album_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      getAlbumsForTracks(_connection, _sql, trackIds)
    }
  }

  /**
   * Returns the union of tags across the given tracks, not their intersection: a tag is listed
   * once if any source track of any listed track carries it with a counted status. Tags are
   * matched on tag_source, source_id and tag_id_at_source together, then sorted by name.
   */
  public override suspend fun getTagsForTracks(trackIds: List<Long>): List<TagEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("    SELECT DISTINCT t.* FROM tags t")
    _stringBuilder.append("\n")
    _stringBuilder.append("    INNER JOIN source_track_tags stt")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ON t.tag_source = stt.tag_source")
    _stringBuilder.append("\n")
    _stringBuilder.append("        AND t.source_id = stt.source_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("        AND t.tag_id_at_source = stt.tag_id_at_source")
    _stringBuilder.append("\n")
    _stringBuilder.append("    INNER JOIN source_tracks st")
    _stringBuilder.append("\n")
    _stringBuilder.append("        ON st.id = stt.source_track_id")
    _stringBuilder.append("\n")
    _stringBuilder.append("    WHERE st.parent_track_id IN (")
    val _inputSize: Int = trackIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    _stringBuilder.append("\n")
    // These three statuses count a tag link as present. The same list appears in
    // getTrackAttributePresence, getTracksByTag, observeTracksByTag and getTagMembershipTrackIds,
    // so changing which statuses count means editing every one of them.
    _stringBuilder.append("    AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')")
    _stringBuilder.append("\n")
    _stringBuilder.append("    ORDER BY t.name ASC")
    _stringBuilder.append("\n")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      readTagsForTracks(_connection, _sql, trackIds, this)
    }
  }

  /**
   * The import alias sends this call to the package-level getCommonTagsForTracks; an unqualified
   * call by that name inside the class would resolve to this member and call itself. No
   * performSuspending wraps the call here.
   */
  public override suspend fun getCommonTagsForTracks(trackIds: List<Long>, trackCount: Int):
      List<TagEntity> =
      commonTagsForTracks(trackIds, trackCount)

  /**
   * The query yields one row with one column, holding the number of tracks.
   */
  public override suspend fun countTracks(): Int {
    val _sql: String = "SELECT COUNT(*) FROM tracks"
    return performSuspending(__db, true, false) { _connection ->
      countTracksOnConnection(_connection, _sql)
    }
  }

  /**
   * Yields one row per pair of track and artist. Through the LEFT JOIN and COALESCE, a track with
   * no artists appears once with artist_norm '', while a track with two artists appears twice.
   * Ordering by track_id keeps all rows of one track next to each other.
   */
  public override suspend fun getEntanglementCandidateNorms(): List<EntanglementCandidateNormRow> {
    val _sql: String = """
        |
        |        SELECT t.track_id AS track_id, t.title_norm AS title_norm, COALESCE(ta.artist_name_norm, '') AS artist_norm
        |        FROM tracks t
        |        LEFT JOIN track_artists ta ON t.track_id = ta.track_id
        |        ORDER BY t.track_id
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<EntanglementCandidateNormRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: EntanglementCandidateNormRow
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(0)
          val _tmpTitleNorm: String
          _tmpTitleNorm = _stmt.getText(1)
          val _tmpArtistNorm: String
          _tmpArtistNorm = _stmt.getText(2)
          // Arguments are positional and follow the column order track_id, title_norm,
          // artist_norm.
          _item = EntanglementCandidateNormRow(_tmpTrackId,_tmpTitleNorm,_tmpArtistNorm)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * True when some track has a non-empty title but an empty title_norm, or some artist credit has
   * a non-empty name but an empty artist_name_norm. A NULL norm does not count, because '=' is not
   * true for NULL.
   */
  public override suspend fun hasUnpersistedEntanglementNorms(): Boolean {
    val _sql: String = """
        |
        |        SELECT EXISTS(SELECT 1 FROM tracks WHERE title_norm = '' AND title != '')
        |            OR EXISTS(SELECT 1 FROM track_artists WHERE artist_name_norm = '' AND artist_name != '')
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the OR of the two EXISTS tests as the integer 0 or 1. The query always
          // yields one row, so the else branch is only a fallback.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads eight yes/no flags in one row. Four flags cover tracks: positive bpm, non-empty key,
   * positive star rating and non-zero color. Three flags check whether source tracks exist for
   * each of three source_type lists. The last flag checks for a live link to one named tag. The
   * third list is the second list plus one value from the first list, so a source track of that
   * type sets the first and third flags but not the second.
   */
  public override suspend fun getTrackAttributePresence(): TrackAttributePresenceRow {
    val _sql: String = """
        |
        |        SELECT
        |            EXISTS(SELECT 1 FROM tracks WHERE bpm IS NOT NULL AND bpm > 0) AS has_bpm,
        |            EXISTS(SELECT 1 FROM tracks WHERE key_note IS NOT NULL AND key_note != '') AS has_key,
        |            EXISTS(SELECT 1 FROM tracks WHERE star_rating IS NOT NULL AND star_rating > 0) AS has_star_rating,
        |            EXISTS(SELECT 1 FROM tracks WHERE color_id IS NOT NULL AND color_id != 0) AS has_color,
        |            EXISTS(
        |                SELECT 1 FROM source_tracks
        |                WHERE source_type IN ('Rekordbox','RekordboxFile','RekordboxSoundcloud','RekordboxTidal','RekordboxBeatport','RekordboxBeatsource')
        |            ) AS has_rekordbox_tracks,
        |            EXISTS(
        |                SELECT 1 FROM source_tracks
        |                WHERE source_type IN ('LocalFolder','ExternalHarddrive','USB','CD','ITunesFile')
        |            ) AS has_non_rekordbox_file_tracks,
        |            EXISTS(
        |                SELECT 1 FROM source_tracks
        |                WHERE source_type IN ('LocalFolder','ExternalHarddrive','USB','CD','RekordboxFile','ITunesFile')
        |            ) AS has_file_tracks,
        |            EXISTS(
        |                SELECT 1 FROM source_track_tags
        |                WHERE tag_source = 'Bandcamp' AND tag_id_at_source = 'Collection'
        |                  AND status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        |            ) AS has_bandcamp_collection_tracks
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      readTrackAttributePresence(_connection, _sql)
    }
  }

  /**
   * Returns tracks carrying the given tag. Tracks that have a position in that tag's playlist come
   * first, in ascending position; tracks without one follow, ordered by title. For example,
   * positions 2, none and 1 come out as 1, then 2, then the unpositioned track. The LEFT JOIN
   * keeps tracks that carry the tag but have no position row.
   */
  public override suspend fun getTracksByTag(
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
  ): List<TrackEntity> {
    val _sql: String = """
        |
        |        SELECT DISTINCT tracks.*
        |        FROM tracks
        |        INNER JOIN source_tracks st ON tracks.track_id = st.parent_track_id
        |        INNER JOIN source_track_tags stt ON st.id = stt.source_track_id
        |        LEFT JOIN source_track_playlist_positions stpp ON st.id = stpp.source_track_id
        |            AND stpp.tag_source = ?
        |            AND stpp.source_id = ?
        |            AND stpp.tag_id_at_source = ?
        |            AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        |        WHERE stt.tag_source = ?
        |            AND stt.source_id = ?
        |            AND stt.tag_id_at_source = ?
        |            AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        |        ORDER BY CASE WHEN stpp.position IS NULL THEN 1 ELSE 0 END, stpp.position ASC, tracks.title ASC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The three key values are bound twice: parameters 1 to 3 restrict the position join and 4
        // to 6 the tag filter, so both parts refer to the same tag. Each time, the source type is
        // converted to its stored text by Converters.
        val _tmp: String = __converters.fromSourceEnumToString(tagSource)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex = 4
        val _tmp_1: String = __converters.fromSourceEnumToString(tagSource)
        _stmt.bindText(_argIndex, _tmp_1)
        _argIndex = 5
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 6
        _stmt.bindText(_argIndex, tagIdAtSource)
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackEntity
          _item = _stmt.toTrackEntity()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of getTracksByTag, with the same SQL and the same bindings.
   */
  public override fun observeTracksByTag(
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
  ): Flow<List<TrackEntity>> {
    val _sql: String = """
        |
        |        SELECT DISTINCT tracks.*
        |        FROM tracks
        |        INNER JOIN source_tracks st ON tracks.track_id = st.parent_track_id
        |        INNER JOIN source_track_tags stt ON st.id = stt.source_track_id
        |        LEFT JOIN source_track_playlist_positions stpp ON st.id = stpp.source_track_id
        |            AND stpp.tag_source = ?
        |            AND stpp.source_id = ?
        |            AND stpp.tag_id_at_source = ?
        |            AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        |        WHERE stt.tag_source = ?
        |            AND stt.source_id = ?
        |            AND stt.tag_id_at_source = ?
        |            AND stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        |        ORDER BY CASE WHEN stpp.position IS NULL THEN 1 ELSE 0 END, stpp.position ASC, tracks.title ASC
        |    
        """.trimMargin()
    // Lists every table the query reads, so a change to a track, a source track, a tag link or a
    // playlist position each causes a new emission.
    return createFlow(__db, false, arrayOf("tracks", "source_tracks", "source_track_tags",
        "source_track_playlist_positions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __converters.fromSourceEnumToString(tagSource)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 3
        _stmt.bindText(_argIndex, tagIdAtSource)
        _argIndex = 4
        val _tmp_1: String = __converters.fromSourceEnumToString(tagSource)
        _stmt.bindText(_argIndex, _tmp_1)
        _argIndex = 5
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 6
        _stmt.bindText(_argIndex, tagIdAtSource)
        val _result: MutableList<TrackEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackEntity
          _item = _stmt.toTrackEntity()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Yields one row per distinct pair of tag key and track id, for tag links with a counted status.
   * A track reached through two source tracks with the same tag still appears once for that tag.
   */
  public override suspend fun getTagMembershipTrackIds(): List<TagMembershipTrackRow> {
    val _sql: String = """
        |
        |        SELECT DISTINCT stt.tag_source, stt.source_id, stt.tag_id_at_source, tracks.track_id
        |        FROM tracks
        |        INNER JOIN source_tracks st ON tracks.track_id = st.parent_track_id
        |        INNER JOIN source_track_tags stt ON st.id = stt.source_track_id
        |        WHERE stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      readTagMembershipTrackIds(_connection, _sql, this)
    }
  }

  /**
   * Runs the DELETE on a writable connection inside a transaction and returns whatever
   * deleteTrackByIdOnConnection returns for this SQL and id.
   */
  public override suspend fun deleteTrackById(trackId: Int): Int = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM tracks WHERE track_id = ?"
    deleteTrackByIdOnConnection(_connection, _sql, trackId)
  }

  /**
   * Fills release_date and label only where they are missing and never overwrites a stored value.
   * A release date counts as missing when NULL, and a label when NULL or ''. An empty recordLabel
   * is ignored, but an empty releaseDate is not filtered out and can fill a NULL release_date. The
   * WHERE clause repeats both tests, so a call that would change nothing matches no row and
   * returns 0.
   */
  public override suspend fun enrichTrackMetadata(
    trackId: Long,
    releaseDate: String?,
    recordLabel: String?,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE tracks SET
        |            release_date = CASE
        |                WHEN ? IS NOT NULL AND (release_date IS NULL) THEN ?
        |                ELSE release_date
        |            END,
        |            label = CASE
        |                WHEN ? IS NOT NULL AND ? != '' AND (label IS NULL OR label = '') THEN ?
        |                ELSE label
        |            END
        |        WHERE track_id = ?
        |          AND (
        |            (? IS NOT NULL AND release_date IS NULL)
        |            OR (? IS NOT NULL AND ? != '' AND (label IS NULL OR label = ''))
        |          )
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Nine parameters in SQL order: releaseDate at 1 and 2, recordLabel at 3, 4 and 5, trackId
      // at 6, releaseDate at 7, and recordLabel at 8 and 9. Null arguments bind as NULL, so the IS
      // NOT NULL tests in the SQL see them.
      var _argIndex: Int = 1
      if (releaseDate == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, releaseDate)
      }
      _argIndex = 2
      if (releaseDate == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, releaseDate)
      }
      _argIndex = 3
      if (recordLabel == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, recordLabel)
      }
      _argIndex = 4
      if (recordLabel == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, recordLabel)
      }
      _argIndex = 5
      if (recordLabel == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, recordLabel)
      }
      _argIndex = 6
      _stmt.bindLong(_argIndex, trackId)
      _argIndex = 7
      if (releaseDate == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, releaseDate)
      }
      _argIndex = 8
      if (recordLabel == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, recordLabel)
      }
      _argIndex = 9
      if (recordLabel == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, recordLabel)
      }
      // After the single step, getTotalChangedRows reads the connection's change count: 1 when the
      // row was enriched, 0 otherwise. For example, a row with release_date NULL and label 'X',
      // called with a date and "Y", gets the date, keeps 'X' and returns 1.
      _stmt.step()
      val _result: Int = getTotalChangedRows(_connection)
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Uses the same fill-only pattern as enrichTrackMetadata for bpm and key_note. bpm is filled
   * only when NULL, so a stored 0 stays; key_note is filled when NULL or '', and an empty key
   * argument is ignored. The nine parameters are laid out as bpm, bpm, key, key, key, trackId,
   * bpm, key, key.
   */
  public override suspend fun fillMissingBpmKey(
    trackId: Long,
    bpm: Float?,
    key: String?,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE tracks SET
        |            bpm = CASE
        |                WHEN ? IS NOT NULL AND bpm IS NULL THEN ?
        |                ELSE bpm
        |            END,
        |            key_note = CASE
        |                WHEN ? IS NOT NULL AND ? != '' AND (key_note IS NULL OR key_note = '') THEN ?
        |                ELSE key_note
        |            END
        |        WHERE track_id = ?
        |          AND (
        |            (? IS NOT NULL AND bpm IS NULL)
        |            OR (? IS NOT NULL AND ? != '' AND (key_note IS NULL OR key_note = ''))
        |          )
        |    
        """.trimMargin()
    // fillMissingBpmKeyOnConnection receives the values in the order bpm, key, trackId; its
    // bindings must follow the nine-parameter layout of the SQL above.
    fillMissingBpmKeyOnConnection(_connection, _sql, bpm, key, trackId)
  }

  /**
   * Sets the cover image only while track_cover_image_id is NULL, so a track that already has a
   * cover is not matched and keeps it.
   */
  public override suspend fun fillMissingCoverImageId(trackId: Long, imageId: Long): Int =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE tracks
        |        SET track_cover_image_id = ?
        |        WHERE track_id = ?
        |          AND track_cover_image_id IS NULL
        |    
        """.trimMargin()
    fillMissingCoverImageIdOnConnection(_connection, _sql, imageId, trackId)
  }

  /**
   * Fills whichever of bpm and key_note is missing from the track's source tracks, taking the
   * value from the source track with the lowest id that has one. For example, with bpm NULL and
   * key 'Am', source tracks 3 (bpm 124) and 5 (bpm 126) give bpm 124 and keep 'Am'. The WHERE
   * clause matches only when a missing field has a source value, so the result is 1 or 0. When
   * only bpm can be filled, a key_note of '' becomes the subquery's NULL.
   */
  public override suspend fun refreshMissingAudioAnalysisDisplay(trackId: Long): Int =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE tracks
        |        SET bpm = CASE
        |                WHEN bpm IS NULL THEN (
        |                    SELECT st.bpm
        |                    FROM source_tracks st
        |                    WHERE st.parent_track_id = tracks.track_id
        |                      AND st.bpm IS NOT NULL
        |                    ORDER BY st.id ASC
        |                    LIMIT 1
        |                )
        |                ELSE bpm
        |            END,
        |            key_note = CASE
        |                WHEN key_note IS NULL OR key_note = '' THEN (
        |                    SELECT st.key_note
        |                    FROM source_tracks st
        |                    WHERE st.parent_track_id = tracks.track_id
        |                      AND st.key_note IS NOT NULL
        |                      AND st.key_note != ''
        |                    ORDER BY st.id ASC
        |                    LIMIT 1
        |                )
        |                ELSE key_note
        |            END
        |        WHERE track_id = ?
        |          AND (
        |            (
        |                bpm IS NULL
        |                AND EXISTS (
        |                    SELECT 1
        |                    FROM source_tracks st
        |                    WHERE st.parent_track_id = tracks.track_id
        |                      AND st.bpm IS NOT NULL
        |                )
        |            )
        |            OR (
        |                (key_note IS NULL OR key_note = '')
        |                AND EXISTS (
        |                    SELECT 1
        |                    FROM source_tracks st
        |                    WHERE st.parent_track_id = tracks.track_id
        |                      AND st.key_note IS NOT NULL
        |                      AND st.key_note != ''
        |                )
        |            )
        |          )
        |    
        """.trimMargin()
    // The track id is the only parameter; the subqueries read tracks.track_id from the row being
    // updated rather than a bound value.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, trackId)
      _stmt.step()
      val _result: Int = getTotalChangedRows(_connection)
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Runs SQL built by the caller. The helper receives this DAO, the SQL text and the RoomRawQuery,
   * whose binding function supplies the arguments.
   */
  public override suspend fun getTracksRaw(query: RoomRawQuery): List<TrackEntity> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      tracksRaw(this, _connection, _sql, query)
    }
  }

  /**
   * Keeps only the first column of each row as a track id, so the raw SQL must select the id
   * first; any further columns are ignored.
   */
  public override suspend fun getTrackIdsRaw(query: RoomRawQuery): List<TrackIdRow> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binds the caller's arguments to the prepared statement before the first step.
        query.getBindingFunction().invoke(_stmt)
        val _result: MutableList<TrackIdRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackIdRow
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(0)
          _item = TrackIdRow(_tmpTrackId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The rows are read by a getLegacyTrackSourcesRaw that takes the connection, SQL and query; a
   * three-argument call cannot match this one-parameter member.
   */
  public override suspend fun getLegacyTrackSourcesRaw(query: RoomRawQuery):
      List<LegacyTrackSourceRow> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      getLegacyTrackSourcesRaw(_connection, _sql, query)
    }
  }

  /**
   * The raw query's rows are mapped by legacyTrackTagsRaw.
   */
  public override suspend fun getLegacyTrackTagsRaw(query: RoomRawQuery):
      List<LegacyTrackTagRow> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      legacyTrackTagsRaw(_connection, _sql, query)
    }
  }

  /**
   * As with getLegacyTrackSourcesRaw, the three-argument call reaches a function other than this
   * member.
   */
  public override suspend fun getLegacyPlaylistPositionsRaw(query: RoomRawQuery):
      List<LegacyPlaylistPositionRow> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      getLegacyPlaylistPositionsRaw(_connection, _sql, query)
    }
  }

  /**
   * The helper call is written with its full package name, so it cannot be taken for this member
   * of the same name.
   */
  public override suspend fun getLegacyAlbumsForTracksRaw(query: RoomRawQuery):
      List<TrackAlbumWithAlbum> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      com.velnoro.p3.data.room.daos.getLegacyAlbumsForTracksRaw(_connection, _sql, query)
    }
  }

  /**
   * The raw query's result is reduced to one QueryStats value by queryStatsRaw.
   */
  public override suspend fun getQueryStatsRaw(query: RoomRawQuery): QueryStats {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      queryStatsRaw(_connection, _sql, query)
    }
  }

  /**
   * Reads rows the same way as getTrackIdsRaw: the first column of each row becomes a TrackIdRow,
   * so the caller's SQL must select track ids first.
   */
  public override suspend fun getEntanglementCandidateRows(query: RoomRawQuery): List<TrackIdRow> {
    val _sql: String = query.sql
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        query.getBindingFunction().invoke(_stmt)
        val _result: MutableList<TrackIdRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: TrackIdRow
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(0)
          _item = TrackIdRow(_tmpTrackId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps the current row to a TrackEntity by looking up each column by name, so it works for
   * SELECT * and for the t.* or tracks.* projections of joins. getColumnIndex gives -1 for a
   * column absent from the result, and each field handles that case in its own way below. Call it
   * only after step has returned true.
   */
  private fun SQLiteStatement.toTrackEntity(): TrackEntity {
    val _columnIndexOfTrackId: Int = getColumnIndex(this, "track_id")
    val _columnIndexOfSyncId: Int = getColumnIndex(this, "sync_id")
    val _columnIndexOfTitle: Int = getColumnIndex(this, "title")
    val _columnIndexOfBpm: Int = getColumnIndex(this, "bpm")
    val _columnIndexOfKeyNote: Int = getColumnIndex(this, "key_note")
    val _columnIndexOfReleaseDate: Int = getColumnIndex(this, "release_date")
    val _columnIndexOfLabel: Int = getColumnIndex(this, "label")
    val _columnIndexOfDurationSeconds: Int = getColumnIndex(this, "duration_seconds")
    val _columnIndexOfStarRating: Int = getColumnIndex(this, "star_rating")
    val _columnIndexOfComments: Int = getColumnIndex(this, "comments")
    val _columnIndexOfColorId: Int = getColumnIndex(this, "color_id")
    val _columnIndexOfCoverImageId: Int = getColumnIndex(this, "track_cover_image_id")
    val _columnIndexOfLastNonTangleAddedAt: Int = getColumnIndex(this, "last_non_tangle_added_at")
    val _columnIndexOfTitleNorm: Int = getColumnIndex(this, "title_norm")
    val _columnIndexOfSyncProvisional: Int = getColumnIndex(this, "sync_provisional")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndex(this, "updated_at_ms")
    val _result: TrackEntity
    val _tmpTrackId: Long
    // A missing track_id falls back to 0; a missing sync_provisional or updated_at_ms likewise
    // falls back to false or 0.
    if (_columnIndexOfTrackId == -1) {
      _tmpTrackId = 0
    } else {
      _tmpTrackId = getLong(_columnIndexOfTrackId)
    }
    val _tmpSyncId: String
    if (_columnIndexOfSyncId == -1) {
      // sync_id, title and title_norm have no fallback: if the result lacks any of them, mapping
      // stops with an IllegalStateException carrying this message.
      error("Missing column 'sync_id' for a NON-NULL value, column not found in result.")
    } else {
      _tmpSyncId = getText(_columnIndexOfSyncId)
    }
    val _tmpTitle: String
    if (_columnIndexOfTitle == -1) {
      error("Missing column 'title' for a NON-NULL value, column not found in result.")
    } else {
      _tmpTitle = getText(_columnIndexOfTitle)
    }
    val _tmpBpm: Float?
    if (_columnIndexOfBpm == -1) {
      _tmpBpm = null
    } else {
      // A column absent from the result gives null, and a present column is checked for NULL
      // before it is read, so queries that leave out optional columns still map.
      if (isNull(_columnIndexOfBpm)) {
        _tmpBpm = null
      } else {
        _tmpBpm = getDouble(_columnIndexOfBpm).toFloat()
      }
    }
    val _tmpKeyNote: String?
    if (_columnIndexOfKeyNote == -1) {
      _tmpKeyNote = null
    } else {
      if (isNull(_columnIndexOfKeyNote)) {
        _tmpKeyNote = null
      } else {
        _tmpKeyNote = getText(_columnIndexOfKeyNote)
      }
    }
    val _tmpReleaseDate: LocalDate?
    if (_columnIndexOfReleaseDate == -1) {
      _tmpReleaseDate = null
    } else {
      val _tmp: String?
      if (isNull(_columnIndexOfReleaseDate)) {
        _tmp = null
      } else {
        _tmp = getText(_columnIndexOfReleaseDate)
      }
      // The release date text, or null, goes to fromStringToLocalDate, and whatever it returns,
      // null included, becomes releaseDate.
      _tmpReleaseDate = __converters.fromStringToLocalDate(_tmp)
    }
    val _tmpLabel: String?
    if (_columnIndexOfLabel == -1) {
      _tmpLabel = null
    } else {
      if (isNull(_columnIndexOfLabel)) {
        _tmpLabel = null
      } else {
        _tmpLabel = getText(_columnIndexOfLabel)
      }
    }
    val _tmpDurationSeconds: Int?
    if (_columnIndexOfDurationSeconds == -1) {
      _tmpDurationSeconds = null
    } else {
      if (isNull(_columnIndexOfDurationSeconds)) {
        _tmpDurationSeconds = null
      } else {
        // Integer columns are read as Long and narrowed with toInt, which keeps only the low 32
        // bits of a value outside the Int range.
        _tmpDurationSeconds = getLong(_columnIndexOfDurationSeconds).toInt()
      }
    }
    val _tmpStarRating: Int?
    if (_columnIndexOfStarRating == -1) {
      _tmpStarRating = null
    } else {
      if (isNull(_columnIndexOfStarRating)) {
        _tmpStarRating = null
      } else {
        _tmpStarRating = getLong(_columnIndexOfStarRating).toInt()
      }
    }
    val _tmpComments: String?
    if (_columnIndexOfComments == -1) {
      _tmpComments = null
    } else {
      if (isNull(_columnIndexOfComments)) {
        _tmpComments = null
      } else {
        _tmpComments = getText(_columnIndexOfComments)
      }
    }
    val _tmpColorId: Int?
    if (_columnIndexOfColorId == -1) {
      _tmpColorId = null
    } else {
      if (isNull(_columnIndexOfColorId)) {
        _tmpColorId = null
      } else {
        _tmpColorId = getLong(_columnIndexOfColorId).toInt()
      }
    }
    val _tmpCoverImageId: Long?
    if (_columnIndexOfCoverImageId == -1) {
      _tmpCoverImageId = null
    } else {
      if (isNull(_columnIndexOfCoverImageId)) {
        _tmpCoverImageId = null
      } else {
        _tmpCoverImageId = getLong(_columnIndexOfCoverImageId)
      }
    }
    val _tmpLastNonTangleAddedAt: Long?
    if (_columnIndexOfLastNonTangleAddedAt == -1) {
      _tmpLastNonTangleAddedAt = null
    } else {
      if (isNull(_columnIndexOfLastNonTangleAddedAt)) {
        _tmpLastNonTangleAddedAt = null
      } else {
        _tmpLastNonTangleAddedAt = getLong(_columnIndexOfLastNonTangleAddedAt)
      }
    }
    val _tmpTitleNorm: String
    if (_columnIndexOfTitleNorm == -1) {
      error("Missing column 'title_norm' for a NON-NULL value, column not found in result.")
    } else {
      _tmpTitleNorm = getText(_columnIndexOfTitleNorm)
    }
    // Stored as an integer; any non-zero value reads as true.
    val _tmpSyncProvisional: Boolean
    if (_columnIndexOfSyncProvisional == -1) {
      _tmpSyncProvisional = false
    } else {
      val _tmp_1: Int
      _tmp_1 = getLong(_columnIndexOfSyncProvisional).toInt()
      _tmpSyncProvisional = _tmp_1 != 0
    }
    val _tmpUpdatedAtMs: Long
    if (_columnIndexOfUpdatedAtMs == -1) {
      _tmpUpdatedAtMs = 0
    } else {
      _tmpUpdatedAtMs = getLong(_columnIndexOfUpdatedAtMs)
    }
    _result =
        TrackEntity(_tmpTrackId,_tmpSyncId,_tmpTitle,_tmpBpm,_tmpKeyNote,_tmpReleaseDate,_tmpLabel,_tmpDurationSeconds,_tmpStarRating,_tmpComments,_tmpColorId,_tmpCoverImageId,_tmpLastNonTangleAddedAt,_tmpTitleNorm,_tmpSyncProvisional,_tmpUpdatedAtMs)
    return _result
  }

  /**
   * Applies the same column rules and fallbacks as toTrackEntity, but takes the statement as a
   * parameter. It is internal, so module code holding this DAO can call it.
   */
  internal fun __entityStatementConverter_comVelnoroP3DataRoomEntitiesTrackEntity(statement: SQLiteStatement): TrackEntity {
    val _columnIndexOfTrackId: Int = getColumnIndex(statement, "track_id")
    val _columnIndexOfSyncId: Int = getColumnIndex(statement, "sync_id")
    val _columnIndexOfTitle: Int = getColumnIndex(statement, "title")
    val _columnIndexOfBpm: Int = getColumnIndex(statement, "bpm")
    val _columnIndexOfKeyNote: Int = getColumnIndex(statement, "key_note")
    val _columnIndexOfReleaseDate: Int = getColumnIndex(statement, "release_date")
    val _columnIndexOfLabel: Int = getColumnIndex(statement, "label")
    val _columnIndexOfDurationSeconds: Int = getColumnIndex(statement, "duration_seconds")
    val _columnIndexOfStarRating: Int = getColumnIndex(statement, "star_rating")
    val _columnIndexOfComments: Int = getColumnIndex(statement, "comments")
    val _columnIndexOfColorId: Int = getColumnIndex(statement, "color_id")
    val _columnIndexOfCoverImageId: Int = getColumnIndex(statement, "track_cover_image_id")
    val _columnIndexOfLastNonTangleAddedAt: Int = getColumnIndex(statement, "last_non_tangle_added_at")
    val _columnIndexOfTitleNorm: Int = getColumnIndex(statement, "title_norm")
    val _columnIndexOfSyncProvisional: Int = getColumnIndex(statement, "sync_provisional")
    val _columnIndexOfUpdatedAtMs: Int = getColumnIndex(statement, "updated_at_ms")
    val _tmpTrackId: Long = if (_columnIndexOfTrackId == -1) 0L else statement.getLong(_columnIndexOfTrackId)
    if (_columnIndexOfSyncId == -1) {
      error("Missing column 'sync_id' for a NON-NULL value, column not found in result.")
    }
    val _tmpSyncId: String = statement.getText(_columnIndexOfSyncId)
    if (_columnIndexOfTitle == -1) {
      error("Missing column 'title' for a NON-NULL value, column not found in result.")
    }
    val _tmpTitle: String = statement.getText(_columnIndexOfTitle)
    val _tmpBpm: Float? = if (_columnIndexOfBpm == -1) null else if (statement.isNull(_columnIndexOfBpm)) null else statement.getDouble(_columnIndexOfBpm).toFloat()
    val _tmpKeyNote: String? = if (_columnIndexOfKeyNote == -1) null else if (statement.isNull(_columnIndexOfKeyNote)) null else statement.getText(_columnIndexOfKeyNote)
    // The !! runs only after the NULL check, so it throws only when fromStringToLocalDate returns
    // null for stored text, a case in which toTrackEntity stores null instead.
    val _tmpReleaseDate: LocalDate? = if (_columnIndexOfReleaseDate == -1) null else if (statement.isNull(_columnIndexOfReleaseDate)) null else __converters.fromStringToLocalDate(statement.getText(_columnIndexOfReleaseDate))!!
    val _tmpLabel: String? = if (_columnIndexOfLabel == -1) null else if (statement.isNull(_columnIndexOfLabel)) null else statement.getText(_columnIndexOfLabel)
    val _tmpDurationSeconds: Int? = if (_columnIndexOfDurationSeconds == -1) null else if (statement.isNull(_columnIndexOfDurationSeconds)) null else statement.getLong(_columnIndexOfDurationSeconds).toInt()
    val _tmpStarRating: Int? = if (_columnIndexOfStarRating == -1) null else if (statement.isNull(_columnIndexOfStarRating)) null else statement.getLong(_columnIndexOfStarRating).toInt()
    val _tmpComments: String? = if (_columnIndexOfComments == -1) null else if (statement.isNull(_columnIndexOfComments)) null else statement.getText(_columnIndexOfComments)
    val _tmpColorId: Int? = if (_columnIndexOfColorId == -1) null else if (statement.isNull(_columnIndexOfColorId)) null else statement.getLong(_columnIndexOfColorId).toInt()
    val _tmpCoverImageId: Long? = if (_columnIndexOfCoverImageId == -1) null else if (statement.isNull(_columnIndexOfCoverImageId)) null else statement.getLong(_columnIndexOfCoverImageId)
    val _tmpLastNonTangleAddedAt: Long? = if (_columnIndexOfLastNonTangleAddedAt == -1) null else if (statement.isNull(_columnIndexOfLastNonTangleAddedAt)) null else statement.getLong(_columnIndexOfLastNonTangleAddedAt)
    if (_columnIndexOfTitleNorm == -1) {
      error("Missing column 'title_norm' for a NON-NULL value, column not found in result.")
    }
    val _tmpTitleNorm: String = statement.getText(_columnIndexOfTitleNorm)
    val _tmpSyncProvisional: Boolean = if (_columnIndexOfSyncProvisional == -1) false else statement.getLong(_columnIndexOfSyncProvisional) != 0L
    val _tmpUpdatedAtMs: Long = if (_columnIndexOfUpdatedAtMs == -1) 0L else statement.getLong(_columnIndexOfUpdatedAtMs)
    return TrackEntity(trackId = _tmpTrackId, syncId = _tmpSyncId, title = _tmpTitle, bpm = _tmpBpm, keyNote = _tmpKeyNote, releaseDate = _tmpReleaseDate, label = _tmpLabel, durationSeconds = _tmpDurationSeconds, starRating = _tmpStarRating, comments = _tmpComments, colorId = _tmpColorId, coverImageId = _tmpCoverImageId, lastNonTangleAddedAt = _tmpLastNonTangleAddedAt, titleNorm = _tmpTitleNorm, syncProvisional = _tmpSyncProvisional, updatedAtMs = _tmpUpdatedAtMs)
  }

  /**
   * Both methods return empty lists of classes.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
