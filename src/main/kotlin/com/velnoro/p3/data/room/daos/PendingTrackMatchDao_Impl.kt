/*
 * Stores and reads two kinds of rows in SQLite through Room: match rows in pending_track_matches,
 * looked up by track id and target source id, and job rows in combine_match_jobs, keyed in queries
 * by link group. Writes go through two insert adapters that are built once in init, and each
 * adapter issues INSERT OR REPLACE with positional binds. Reads prepare their SQL, find columns by
 * name, step through the result and copy each row into an entity field by field. Every call uses
 * the one RoomDatabase given to the constructor: writes use performSuspending inside a
 * transaction, one-shot reads run read-only, and the two observe methods use createFlow, which
 * runs the query again when its named table changes. Each prepared statement is closed in a
 * finally block.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.CombineMatchJobEntity
import com.velnoro.p3.data.room.entities.PendingTrackMatchEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Implements PendingTrackMatchDao over the tables pending_track_matches and combine_match_jobs.
 * The only state it holds is the database handle and two insert adapters built from it.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class PendingTrackMatchDao_Impl(
  __db: RoomDatabase,
) : PendingTrackMatchDao {
  /**
   * The database that every method runs against. It is assigned once in init and never replaced,
   * so all upserts, queries and flows share its connections and its change tracking.
   */
  private val __db: RoomDatabase

  /**
   * Reused by upsert and upsertAll. Because it is built once, each call only binds values into the
   * same 14-column INSERT OR REPLACE.
   */
  private val __insertAdapterOfPendingTrackMatchEntity: EntityInsertAdapter<PendingTrackMatchEntity>

  /**
   * Reused by upsertJob to write the three-column job table.
   */
  private val __insertAdapterOfCombineMatchJobEntity: EntityInsertAdapter<CombineMatchJobEntity>
  /**
   * Both adapters are created here, once for each DAO instance, before any method can use them.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfPendingTrackMatchEntity = object : EntityInsertAdapter<PendingTrackMatchEntity>() {
      // With INSERT OR REPLACE, a row that collides with an existing row on a unique or
      // primary-key constraint deletes that row and writes this one in full. An upsert never
      // merges fields: every old column is overwritten, and a nullable field set to null goes back
      // to NULL. The 14 placeholders are positional and must match bind's indexes 1 to 14 in this
      // column order.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_track_matches` (`track_id`,`target_source_type`,`target_source_id`,`link_group_id`,`target_tag_id_at_source`,`status`,`confidence`,`from_id_map`,`found_json`,`rejected_json`,`queries_json`,`miss_id`,`store_offers_json`,`updated_at_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each entity field to its placeholder by position. Nullable fields are checked first,
      // because a null Kotlin value must be written as SQL NULL through bindNull instead of a
      // typed bind.
      protected override fun bind(statement: SQLiteStatement, entity: PendingTrackMatchEntity) {
        statement.bindLong(1, entity.trackId)
        statement.bindText(2, entity.targetSourceType)
        statement.bindLong(3, entity.targetSourceId)
        // Copying the field into a local lets the null check smart-cast it, so the else branch
        // binds a plain Long.
        val _tmpLinkGroupId: Long? = entity.linkGroupId
        if (_tmpLinkGroupId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpLinkGroupId)
        }
        val _tmpTargetTagIdAtSource: String? = entity.targetTagIdAtSource
        if (_tmpTargetTagIdAtSource == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTargetTagIdAtSource)
        }
        // status is non-null text and is always bound as given; no default value is applied here.
        statement.bindText(6, entity.status)
        val _tmpConfidence: Int? = entity.confidence
        if (_tmpConfidence == null) {
          statement.bindNull(7)
        } else {
          // SQLite integers are 64-bit, so the Int confidence is widened to Long before binding.
          // The query methods narrow it back with toInt.
          statement.bindLong(7, _tmpConfidence.toLong())
        }
        // Booleans are stored as integers, with true written as 1 and false as 0. The readers
        // treat any nonzero value as true.
        val _tmp: Int = if (entity.fromIdMap) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmpFoundJson: String? = entity.foundJson
        if (_tmpFoundJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFoundJson)
        }
        val _tmpRejectedJson: String? = entity.rejectedJson
        if (_tmpRejectedJson == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpRejectedJson)
        }
        val _tmpQueriesJson: String? = entity.queriesJson
        if (_tmpQueriesJson == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpQueriesJson)
        }
        val _tmpMissId: String? = entity.missId
        if (_tmpMissId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpMissId)
        }
        val _tmpStoreOffersJson: String? = entity.storeOffersJson
        if (_tmpStoreOffersJson == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpStoreOffersJson)
        }
        // updated_at_ms is non-null and is bound last, at index 14, which closes the column list.
        statement.bindLong(14, entity.updatedAtMs)
      }
    }
    this.__insertAdapterOfCombineMatchJobEntity = object : EntityInsertAdapter<CombineMatchJobEntity>() {
      // Uses the same replace rule as the match table. A second upsertJob that collides on a key
      // replaces the whole job row, including its stopped flag.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `combine_match_jobs` (`link_group_id`,`stopped`,`updated_at_ms`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CombineMatchJobEntity) {
        // link_group_id is a non-null Long for jobs, while it is nullable on match rows.
        statement.bindLong(1, entity.linkGroupId)
        // stopped is written as 1 or 0, which matches how observeJobs, getJobs and getJob decode
        // it.
        val _tmp: Int = if (entity.stopped) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindLong(3, entity.updatedAtMs)
      }
    }
  }

  /**
   * Runs as a writable call inside a transaction, so the insert commits as one unit. Flows
   * watching pending_track_matches run their query again after it.
   */
  public override suspend fun upsert(item: PendingTrackMatchEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingTrackMatchEntity.insert(_connection, item)
  }

  /**
   * Passes the whole list to the adapter inside one transaction. If any insert throws, the
   * transaction rolls back and none of the items stay written. An empty list writes nothing.
   */
  public override suspend fun upsertAll(items: List<PendingTrackMatchEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingTrackMatchEntity.insert(_connection, items)
  }

  /**
   * Writes one job row in its own transaction and touches only combine_match_jobs, which is the
   * table observeJobs watches.
   */
  public override suspend fun upsertJob(job: CombineMatchJobEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCombineMatchJobEntity.insert(_connection, job)
  }

  /**
   * Looks up one match row by the pair of track id and target source id, and returns null when no
   * row has that pair. Because of LIMIT 1, if several rows shared the pair, only the first one
   * SQLite yields is returned.
   */
  public override suspend fun get(trackId: Long, targetSourceId: Long): PendingTrackMatchEntity? {
    val _sql: String = "SELECT * FROM pending_track_matches WHERE track_id = ? AND target_source_id = ? LIMIT 1"
    // The read flags are the reverse of the write flags: true marks the call read-only, and false
    // runs it outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter indexes start at 1. trackId fills the first ? and targetSourceId the second,
        // in the order they appear in the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, targetSourceId)
        // Columns are found by name on the prepared statement, so SELECT * may return them in any
        // order. A missing column throws here, before any row is read, and the finally block still
        // closes the statement.
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfTargetSourceType: Int = getColumnIndexOrThrow(_stmt, "target_source_type")
        val _columnIndexOfTargetSourceId: Int = getColumnIndexOrThrow(_stmt, "target_source_id")
        val _columnIndexOfLinkGroupId: Int = getColumnIndexOrThrow(_stmt, "link_group_id")
        val _columnIndexOfTargetTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "target_tag_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfFromIdMap: Int = getColumnIndexOrThrow(_stmt, "from_id_map")
        val _columnIndexOfFoundJson: Int = getColumnIndexOrThrow(_stmt, "found_json")
        val _columnIndexOfRejectedJson: Int = getColumnIndexOrThrow(_stmt, "rejected_json")
        val _columnIndexOfQueriesJson: Int = getColumnIndexOrThrow(_stmt, "queries_json")
        val _columnIndexOfMissId: Int = getColumnIndexOrThrow(_stmt, "miss_id")
        val _columnIndexOfStoreOffersJson: Int = getColumnIndexOrThrow(_stmt, "store_offers_json")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        // Declared without a value; each branch of the following if assigns it exactly once.
        val _result: PendingTrackMatchEntity?
        if (_stmt.step()) {
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpTargetSourceType: String
          _tmpTargetSourceType = _stmt.getText(_columnIndexOfTargetSourceType)
          val _tmpTargetSourceId: Long
          _tmpTargetSourceId = _stmt.getLong(_columnIndexOfTargetSourceId)
          val _tmpLinkGroupId: Long?
          if (_stmt.isNull(_columnIndexOfLinkGroupId)) {
            _tmpLinkGroupId = null
          } else {
            _tmpLinkGroupId = _stmt.getLong(_columnIndexOfLinkGroupId)
          }
          val _tmpTargetTagIdAtSource: String?
          if (_stmt.isNull(_columnIndexOfTargetTagIdAtSource)) {
            _tmpTargetTagIdAtSource = null
          } else {
            _tmpTargetTagIdAtSource = _stmt.getText(_columnIndexOfTargetTagIdAtSource)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Int?
          if (_stmt.isNull(_columnIndexOfConfidence)) {
            _tmpConfidence = null
          } else {
            // The stored integer is narrowed back to Int. Values written by this class came from
            // an Int, so they fit.
            _tmpConfidence = _stmt.getLong(_columnIndexOfConfidence).toInt()
          }
          val _tmpFromIdMap: Boolean
          val _tmp: Int
          // Reads back the integer written by bind. Any nonzero value decodes as true, so a stored
          // 2 would also become true.
          _tmp = _stmt.getLong(_columnIndexOfFromIdMap).toInt()
          _tmpFromIdMap = _tmp != 0
          val _tmpFoundJson: String?
          if (_stmt.isNull(_columnIndexOfFoundJson)) {
            _tmpFoundJson = null
          } else {
            _tmpFoundJson = _stmt.getText(_columnIndexOfFoundJson)
          }
          val _tmpRejectedJson: String?
          if (_stmt.isNull(_columnIndexOfRejectedJson)) {
            _tmpRejectedJson = null
          } else {
            _tmpRejectedJson = _stmt.getText(_columnIndexOfRejectedJson)
          }
          val _tmpQueriesJson: String?
          if (_stmt.isNull(_columnIndexOfQueriesJson)) {
            _tmpQueriesJson = null
          } else {
            _tmpQueriesJson = _stmt.getText(_columnIndexOfQueriesJson)
          }
          val _tmpMissId: String?
          if (_stmt.isNull(_columnIndexOfMissId)) {
            _tmpMissId = null
          } else {
            _tmpMissId = _stmt.getText(_columnIndexOfMissId)
          }
          val _tmpStoreOffersJson: String?
          if (_stmt.isNull(_columnIndexOfStoreOffersJson)) {
            _tmpStoreOffersJson = null
          } else {
            _tmpStoreOffersJson = _stmt.getText(_columnIndexOfStoreOffersJson)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          // The constructor arguments are positional and follow the order of the reads above.
          // Swapping two arguments of the same type, such as two of the JSON strings, would still
          // compile.
          _result = PendingTrackMatchEntity(_tmpTrackId,_tmpTargetSourceType,_tmpTargetSourceId,_tmpLinkGroupId,_tmpTargetTagIdAtSource,_tmpStatus,_tmpConfidence,_tmpFromIdMap,_tmpFoundJson,_tmpRejectedJson,_tmpQueriesJson,_tmpMissId,_tmpStoreOffersJson,_tmpUpdatedAtMs)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement whether the mapping succeeds or
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs this query when collected, and again each time pending_track_matches
   * is reported changed. Every run builds and emits a new list of all rows.
   */
  public override fun observeAll(): Flow<List<PendingTrackMatchEntity>> {
    val _sql: String = "SELECT * FROM pending_track_matches"
    // false means the query is not wrapped in a transaction. The array names the only table whose
    // changes make it run again.
    return createFlow(__db, false, arrayOf("pending_track_matches")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfTargetSourceType: Int = getColumnIndexOrThrow(_stmt, "target_source_type")
        val _columnIndexOfTargetSourceId: Int = getColumnIndexOrThrow(_stmt, "target_source_id")
        val _columnIndexOfLinkGroupId: Int = getColumnIndexOrThrow(_stmt, "link_group_id")
        val _columnIndexOfTargetTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "target_tag_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfFromIdMap: Int = getColumnIndexOrThrow(_stmt, "from_id_map")
        val _columnIndexOfFoundJson: Int = getColumnIndexOrThrow(_stmt, "found_json")
        val _columnIndexOfRejectedJson: Int = getColumnIndexOrThrow(_stmt, "rejected_json")
        val _columnIndexOfQueriesJson: Int = getColumnIndexOrThrow(_stmt, "queries_json")
        val _columnIndexOfMissId: Int = getColumnIndexOrThrow(_stmt, "miss_id")
        val _columnIndexOfStoreOffersJson: Int = getColumnIndexOrThrow(_stmt, "store_offers_json")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        // The list starts empty, so an empty table emits an empty list rather than null.
        val _result: MutableList<PendingTrackMatchEntity> = mutableListOf()
        // Each step moves to the next row until step returns false. The query has no ORDER BY, so
        // rows come in whatever order SQLite yields them.
        while (_stmt.step()) {
          val _item: PendingTrackMatchEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpTargetSourceType: String
          _tmpTargetSourceType = _stmt.getText(_columnIndexOfTargetSourceType)
          val _tmpTargetSourceId: Long
          _tmpTargetSourceId = _stmt.getLong(_columnIndexOfTargetSourceId)
          val _tmpLinkGroupId: Long?
          if (_stmt.isNull(_columnIndexOfLinkGroupId)) {
            _tmpLinkGroupId = null
          } else {
            _tmpLinkGroupId = _stmt.getLong(_columnIndexOfLinkGroupId)
          }
          val _tmpTargetTagIdAtSource: String?
          if (_stmt.isNull(_columnIndexOfTargetTagIdAtSource)) {
            _tmpTargetTagIdAtSource = null
          } else {
            _tmpTargetTagIdAtSource = _stmt.getText(_columnIndexOfTargetTagIdAtSource)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Int?
          if (_stmt.isNull(_columnIndexOfConfidence)) {
            _tmpConfidence = null
          } else {
            _tmpConfidence = _stmt.getLong(_columnIndexOfConfidence).toInt()
          }
          val _tmpFromIdMap: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFromIdMap).toInt()
          _tmpFromIdMap = _tmp != 0
          val _tmpFoundJson: String?
          if (_stmt.isNull(_columnIndexOfFoundJson)) {
            _tmpFoundJson = null
          } else {
            _tmpFoundJson = _stmt.getText(_columnIndexOfFoundJson)
          }
          val _tmpRejectedJson: String?
          if (_stmt.isNull(_columnIndexOfRejectedJson)) {
            _tmpRejectedJson = null
          } else {
            _tmpRejectedJson = _stmt.getText(_columnIndexOfRejectedJson)
          }
          val _tmpQueriesJson: String?
          if (_stmt.isNull(_columnIndexOfQueriesJson)) {
            _tmpQueriesJson = null
          } else {
            _tmpQueriesJson = _stmt.getText(_columnIndexOfQueriesJson)
          }
          val _tmpMissId: String?
          if (_stmt.isNull(_columnIndexOfMissId)) {
            _tmpMissId = null
          } else {
            _tmpMissId = _stmt.getText(_columnIndexOfMissId)
          }
          val _tmpStoreOffersJson: String?
          if (_stmt.isNull(_columnIndexOfStoreOffersJson)) {
            _tmpStoreOffersJson = null
          } else {
            _tmpStoreOffersJson = _stmt.getText(_columnIndexOfStoreOffersJson)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = PendingTrackMatchEntity(_tmpTrackId,_tmpTargetSourceType,_tmpTargetSourceId,_tmpLinkGroupId,_tmpTargetTagIdAtSource,_tmpStatus,_tmpConfidence,_tmpFromIdMap,_tmpFoundJson,_tmpRejectedJson,_tmpQueriesJson,_tmpMissId,_tmpStoreOffersJson,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        // The list built during this run is the try block's value, which becomes what the flow
        // emits after the statement is closed.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same query and row mapping as observeAll, but runs once as a read-only suspend call
   * and returns a snapshot instead of a stream.
   */
  public override suspend fun getAll(): List<PendingTrackMatchEntity> {
    val _sql: String = "SELECT * FROM pending_track_matches"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfTargetSourceType: Int = getColumnIndexOrThrow(_stmt, "target_source_type")
        val _columnIndexOfTargetSourceId: Int = getColumnIndexOrThrow(_stmt, "target_source_id")
        val _columnIndexOfLinkGroupId: Int = getColumnIndexOrThrow(_stmt, "link_group_id")
        val _columnIndexOfTargetTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "target_tag_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfFromIdMap: Int = getColumnIndexOrThrow(_stmt, "from_id_map")
        val _columnIndexOfFoundJson: Int = getColumnIndexOrThrow(_stmt, "found_json")
        val _columnIndexOfRejectedJson: Int = getColumnIndexOrThrow(_stmt, "rejected_json")
        val _columnIndexOfQueriesJson: Int = getColumnIndexOrThrow(_stmt, "queries_json")
        val _columnIndexOfMissId: Int = getColumnIndexOrThrow(_stmt, "miss_id")
        val _columnIndexOfStoreOffersJson: Int = getColumnIndexOrThrow(_stmt, "store_offers_json")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<PendingTrackMatchEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingTrackMatchEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpTargetSourceType: String
          _tmpTargetSourceType = _stmt.getText(_columnIndexOfTargetSourceType)
          val _tmpTargetSourceId: Long
          _tmpTargetSourceId = _stmt.getLong(_columnIndexOfTargetSourceId)
          val _tmpLinkGroupId: Long?
          if (_stmt.isNull(_columnIndexOfLinkGroupId)) {
            _tmpLinkGroupId = null
          } else {
            _tmpLinkGroupId = _stmt.getLong(_columnIndexOfLinkGroupId)
          }
          val _tmpTargetTagIdAtSource: String?
          if (_stmt.isNull(_columnIndexOfTargetTagIdAtSource)) {
            _tmpTargetTagIdAtSource = null
          } else {
            _tmpTargetTagIdAtSource = _stmt.getText(_columnIndexOfTargetTagIdAtSource)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Int?
          if (_stmt.isNull(_columnIndexOfConfidence)) {
            _tmpConfidence = null
          } else {
            _tmpConfidence = _stmt.getLong(_columnIndexOfConfidence).toInt()
          }
          val _tmpFromIdMap: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFromIdMap).toInt()
          _tmpFromIdMap = _tmp != 0
          val _tmpFoundJson: String?
          if (_stmt.isNull(_columnIndexOfFoundJson)) {
            _tmpFoundJson = null
          } else {
            _tmpFoundJson = _stmt.getText(_columnIndexOfFoundJson)
          }
          val _tmpRejectedJson: String?
          if (_stmt.isNull(_columnIndexOfRejectedJson)) {
            _tmpRejectedJson = null
          } else {
            _tmpRejectedJson = _stmt.getText(_columnIndexOfRejectedJson)
          }
          val _tmpQueriesJson: String?
          if (_stmt.isNull(_columnIndexOfQueriesJson)) {
            _tmpQueriesJson = null
          } else {
            _tmpQueriesJson = _stmt.getText(_columnIndexOfQueriesJson)
          }
          val _tmpMissId: String?
          if (_stmt.isNull(_columnIndexOfMissId)) {
            _tmpMissId = null
          } else {
            _tmpMissId = _stmt.getText(_columnIndexOfMissId)
          }
          val _tmpStoreOffersJson: String?
          if (_stmt.isNull(_columnIndexOfStoreOffersJson)) {
            _tmpStoreOffersJson = null
          } else {
            _tmpStoreOffersJson = _stmt.getText(_columnIndexOfStoreOffersJson)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = PendingTrackMatchEntity(_tmpTrackId,_tmpTargetSourceType,_tmpTargetSourceId,_tmpLinkGroupId,_tmpTargetTagIdAtSource,_tmpStatus,_tmpConfidence,_tmpFromIdMap,_tmpFoundJson,_tmpRejectedJson,_tmpQueriesJson,_tmpMissId,_tmpStoreOffersJson,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the matches for one target source, limited to the given track ids. The IN list is
   * built at call time, so the SQL text depends on how many ids are passed.
   */
  public override suspend fun getForTracks(targetSourceId: Long, trackIds: List<Long>):
      List<PendingTrackMatchEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM pending_track_matches WHERE target_source_id = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND track_id IN (")
    val _inputSize: Int = trackIds.size
    // Appends one ? for each id, separated by commas. For trackIds = [7, 9, 12] the SQL ends with
    // IN (?,?,?). An empty list adds no placeholders, and SQLite treats the empty IN list as
    // matching no row, so the result is empty.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // targetSourceId always takes index 1, because its ? comes before the IN list.
        _stmt.bindLong(_argIndex, targetSourceId)
        _argIndex = 2
        // Ids fill indexes 2 onward in list order; for [7, 9, 12] they land at 2, 3 and 4, which
        // matches the placeholder count. A duplicate id adds a duplicate placeholder, but each
        // matching row is still returned once.
        for (_item: Long in trackIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfTrackId: Int = getColumnIndexOrThrow(_stmt, "track_id")
        val _columnIndexOfTargetSourceType: Int = getColumnIndexOrThrow(_stmt, "target_source_type")
        val _columnIndexOfTargetSourceId: Int = getColumnIndexOrThrow(_stmt, "target_source_id")
        val _columnIndexOfLinkGroupId: Int = getColumnIndexOrThrow(_stmt, "link_group_id")
        val _columnIndexOfTargetTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "target_tag_id_at_source")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfFromIdMap: Int = getColumnIndexOrThrow(_stmt, "from_id_map")
        val _columnIndexOfFoundJson: Int = getColumnIndexOrThrow(_stmt, "found_json")
        val _columnIndexOfRejectedJson: Int = getColumnIndexOrThrow(_stmt, "rejected_json")
        val _columnIndexOfQueriesJson: Int = getColumnIndexOrThrow(_stmt, "queries_json")
        val _columnIndexOfMissId: Int = getColumnIndexOrThrow(_stmt, "miss_id")
        val _columnIndexOfStoreOffersJson: Int = getColumnIndexOrThrow(_stmt, "store_offers_json")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<PendingTrackMatchEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: PendingTrackMatchEntity
          val _tmpTrackId: Long
          _tmpTrackId = _stmt.getLong(_columnIndexOfTrackId)
          val _tmpTargetSourceType: String
          _tmpTargetSourceType = _stmt.getText(_columnIndexOfTargetSourceType)
          val _tmpTargetSourceId: Long
          _tmpTargetSourceId = _stmt.getLong(_columnIndexOfTargetSourceId)
          val _tmpLinkGroupId: Long?
          if (_stmt.isNull(_columnIndexOfLinkGroupId)) {
            _tmpLinkGroupId = null
          } else {
            _tmpLinkGroupId = _stmt.getLong(_columnIndexOfLinkGroupId)
          }
          val _tmpTargetTagIdAtSource: String?
          if (_stmt.isNull(_columnIndexOfTargetTagIdAtSource)) {
            _tmpTargetTagIdAtSource = null
          } else {
            _tmpTargetTagIdAtSource = _stmt.getText(_columnIndexOfTargetTagIdAtSource)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Int?
          if (_stmt.isNull(_columnIndexOfConfidence)) {
            _tmpConfidence = null
          } else {
            _tmpConfidence = _stmt.getLong(_columnIndexOfConfidence).toInt()
          }
          val _tmpFromIdMap: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFromIdMap).toInt()
          _tmpFromIdMap = _tmp != 0
          val _tmpFoundJson: String?
          if (_stmt.isNull(_columnIndexOfFoundJson)) {
            _tmpFoundJson = null
          } else {
            _tmpFoundJson = _stmt.getText(_columnIndexOfFoundJson)
          }
          val _tmpRejectedJson: String?
          if (_stmt.isNull(_columnIndexOfRejectedJson)) {
            _tmpRejectedJson = null
          } else {
            _tmpRejectedJson = _stmt.getText(_columnIndexOfRejectedJson)
          }
          val _tmpQueriesJson: String?
          if (_stmt.isNull(_columnIndexOfQueriesJson)) {
            _tmpQueriesJson = null
          } else {
            _tmpQueriesJson = _stmt.getText(_columnIndexOfQueriesJson)
          }
          val _tmpMissId: String?
          if (_stmt.isNull(_columnIndexOfMissId)) {
            _tmpMissId = null
          } else {
            _tmpMissId = _stmt.getText(_columnIndexOfMissId)
          }
          val _tmpStoreOffersJson: String?
          if (_stmt.isNull(_columnIndexOfStoreOffersJson)) {
            _tmpStoreOffersJson = null
          } else {
            _tmpStoreOffersJson = _stmt.getText(_columnIndexOfStoreOffersJson)
          }
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item_1 = PendingTrackMatchEntity(_tmpTrackId,_tmpTargetSourceType,_tmpTargetSourceId,_tmpLinkGroupId,_tmpTargetTagIdAtSource,_tmpStatus,_tmpConfidence,_tmpFromIdMap,_tmpFoundJson,_tmpRejectedJson,_tmpQueriesJson,_tmpMissId,_tmpStoreOffersJson,_tmpUpdatedAtMs)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams every job row and runs the query again each time combine_match_jobs changes.
   */
  public override fun observeJobs(): Flow<List<CombineMatchJobEntity>> {
    val _sql: String = "SELECT * FROM combine_match_jobs"
    return createFlow(__db, false, arrayOf("combine_match_jobs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Only three columns are looked up, which matches the three fields bound by the job
        // adapter.
        val _columnIndexOfLinkGroupId: Int = getColumnIndexOrThrow(_stmt, "link_group_id")
        val _columnIndexOfStopped: Int = getColumnIndexOrThrow(_stmt, "stopped")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CombineMatchJobEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CombineMatchJobEntity
          val _tmpLinkGroupId: Long
          _tmpLinkGroupId = _stmt.getLong(_columnIndexOfLinkGroupId)
          val _tmpStopped: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfStopped).toInt()
          // Decodes stopped the same way it was bound: 0 is false and any other value is true.
          _tmpStopped = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = CombineMatchJobEntity(_tmpLinkGroupId,_tmpStopped,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a one-shot snapshot of all jobs, using the same mapping as observeJobs.
   */
  public override suspend fun getJobs(): List<CombineMatchJobEntity> {
    val _sql: String = "SELECT * FROM combine_match_jobs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfLinkGroupId: Int = getColumnIndexOrThrow(_stmt, "link_group_id")
        val _columnIndexOfStopped: Int = getColumnIndexOrThrow(_stmt, "stopped")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: MutableList<CombineMatchJobEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CombineMatchJobEntity
          val _tmpLinkGroupId: Long
          _tmpLinkGroupId = _stmt.getLong(_columnIndexOfLinkGroupId)
          val _tmpStopped: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfStopped).toInt()
          _tmpStopped = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _item = CombineMatchJobEntity(_tmpLinkGroupId,_tmpStopped,_tmpUpdatedAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the job for one link group, or null if no row has that id.
   */
  public override suspend fun getJob(linkGroupId: Long): CombineMatchJobEntity? {
    val _sql: String = "SELECT * FROM combine_match_jobs WHERE link_group_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single ? in the WHERE clause takes linkGroupId at index 1.
        _stmt.bindLong(_argIndex, linkGroupId)
        val _columnIndexOfLinkGroupId: Int = getColumnIndexOrThrow(_stmt, "link_group_id")
        val _columnIndexOfStopped: Int = getColumnIndexOrThrow(_stmt, "stopped")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _result: CombineMatchJobEntity?
        if (_stmt.step()) {
          val _tmpLinkGroupId: Long
          _tmpLinkGroupId = _stmt.getLong(_columnIndexOfLinkGroupId)
          val _tmpStopped: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfStopped).toInt()
          _tmpStopped = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          _result = CombineMatchJobEntity(_tmpLinkGroupId,_tmpStopped,_tmpUpdatedAtMs)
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
   * Removes the match for one track and target source. If no such row exists, the DELETE affects
   * nothing and still completes normally.
   */
  public override suspend fun delete(trackId: Long, targetSourceId: Long): Unit {
    val _sql: String = "DELETE FROM pending_track_matches WHERE track_id = ? AND target_source_id = ?"
    // Writes pass false for read-only and true for transaction, the reverse of the reads.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, trackId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, targetSourceId)
        // One step runs the DELETE. Its Boolean result is not used, because a DELETE returns no
        // rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears every match row tied to the link group. Rows whose link_group_id is NULL are never
   * removed here, because NULL = ? is not true in SQL.
   */
  public override suspend fun deleteForGroup(linkGroupId: Long): Unit {
    val _sql: String = "DELETE FROM pending_track_matches WHERE link_group_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, linkGroupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all matches that target the given source, whatever their track or group.
   */
  public override suspend fun deleteForSource(targetSourceId: Long): Unit {
    val _sql: String = "DELETE FROM pending_track_matches WHERE target_source_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, targetSourceId)
        // All rows for the source are deleted by one statement inside a transaction, so readers
        // see the table either before or after the whole removal.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Drops match rows whose track_id no longer appears in the tracks table, and takes no
   * parameters. The subquery reads tracks within the same transaction as the delete.
   */
  public override suspend fun deleteForMissingTracks(): Unit {
    val _sql: String = "DELETE FROM pending_track_matches WHERE track_id NOT IN (SELECT track_id FROM tracks)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the job row. Match rows in pending_track_matches for the same link group stay
   * until deleteForGroup is called.
   */
  public override suspend fun deleteJob(linkGroupId: Long): Unit {
    val _sql: String = "DELETE FROM combine_match_jobs WHERE link_group_id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, linkGroupId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty because every column here is read and written directly as a Long, String,
   * Int or Boolean in this class, with no converter class involved.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
