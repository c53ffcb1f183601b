/*
 * Stores and queries sync_inbox rows, each keyed by server_seq and optionally blocked on another
 * entity named by blocked_on_type and blocked_on_key. Writes use one upsert adapter, or bulk
 * UPDATE and DELETE statements that return changed-row counts. Reads prepare a statement, bind
 * parameters in placeholder order, map each row to an entity, a per-type count or a value, and
 * close the statement in finally. Several queries check sync_meta to tell a missing blocker from a
 * live or deleted one, and each splits those states differently. Suspend methods go through
 * performSuspending on the shared RoomDatabase, read-only for queries and transactional for
 * writes, while observeCount returns a Flow.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.getTotalChangedRows
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SyncInboxEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Implements SyncInboxDao over the RoomDatabase passed in. Its only fields are that database and
 * the upsert adapter. Every method therefore prepares, binds and closes its own statement on each
 * call, and nothing carries over between calls.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class SyncInboxDao_Impl(
  private val __db: RoomDatabase,
) : SyncInboxDao {
  /**
   * Insert is tried first. When it hits a uniqueness conflict, the update adapter below rewrites
   * the existing row matched by server_seq. So one call either adds a row or replaces one, and
   * never leaves two rows with the same server_seq.
   */
  private val __upsertAdapterOfSyncInboxEntity: EntityUpsertAdapter<SyncInboxEntity> = EntityUpsertAdapter<SyncInboxEntity>(object : EntityInsertAdapter<SyncInboxEntity>() {
      // The column list fixes the parameter positions that bind uses below: position n here is
      // position n there. The update adapter reuses positions 1 to 12 for the same columns.
      // Adding, removing or reordering a column means renumbering the bind calls in both adapters
      // together.
      protected override fun createQuery(): String = "INSERT INTO `sync_inbox` (`server_seq`,`entity_type`,`entity_key`,`payload_json`,`deleted`,`updated_at_ms`,`writer_device_id`,`received_at_ms`,`blocked_on_type`,`blocked_on_key`,`attempt_count`,`first_deferred_at_ms`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds all twelve parameters from the entity. Only blocked_on_type and blocked_on_key can
      // be bound as NULL. Every other column takes the entity value directly, so the text and
      // number columns of a written row are always filled.
      protected override fun bind(statement: SQLiteStatement, entity: SyncInboxEntity) {
        statement.bindLong(1, entity.serverSeq)
        statement.bindText(2, entity.entityType)
        statement.bindText(3, entity.entityKey)
        statement.bindText(4, entity.payloadJson)
        // deleted is stored as 1 or 0; readers treat any nonzero value as true.
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.updatedAtMs)
        statement.bindText(7, entity.writerDeviceId)
        statement.bindLong(8, entity.receivedAtMs)
        // A missing blocker is stored as SQL NULL. The queries tell unblocked rows apart with
        // blocked_on_key IS NULL.
        val _tmpBlockedOnType: String? = entity.blockedOnType
        if (_tmpBlockedOnType == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBlockedOnType)
        }
        val _tmpBlockedOnKey: String? = entity.blockedOnKey
        if (_tmpBlockedOnKey == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpBlockedOnKey)
        }
        // attempt_count is an Int on the entity and is widened to Long for bindLong. The readers
        // below narrow it back with toInt.
        statement.bindLong(11, entity.attemptCount.toLong())
        // first_deferred_at_ms is bound as given, with no check against the other timestamps.
        // blockedRowsAwaitingProbe and blockedRowsForEviction both sort on it, so the caller's
        // value decides where a blocked row falls in those lists.
        statement.bindLong(12, entity.firstDeferredAtMs)
      }
    }, object : EntityDeleteOrUpdateAdapter<SyncInboxEntity>() {
      // Every column is rewritten, server_seq included. The 13th parameter is the server_seq used
      // to find the row.
      protected override fun createQuery(): String = "UPDATE `sync_inbox` SET `server_seq` = ?,`entity_type` = ?,`entity_key` = ?,`payload_json` = ?,`deleted` = ?,`updated_at_ms` = ?,`writer_device_id` = ?,`received_at_ms` = ?,`blocked_on_type` = ?,`blocked_on_key` = ?,`attempt_count` = ?,`first_deferred_at_ms` = ? WHERE `server_seq` = ?"

      // Positions 1 to 12 are bound exactly as in the insert adapter. A row rewritten by the
      // update therefore ends up the same as a fresh insert of the same entity. Keep the two bind
      // methods in step whenever a column changes.
      protected override fun bind(statement: SQLiteStatement, entity: SyncInboxEntity) {
        statement.bindLong(1, entity.serverSeq)
        statement.bindText(2, entity.entityType)
        statement.bindText(3, entity.entityKey)
        statement.bindText(4, entity.payloadJson)
        val _tmp: Int = if (entity.deleted) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.updatedAtMs)
        statement.bindText(7, entity.writerDeviceId)
        statement.bindLong(8, entity.receivedAtMs)
        val _tmpBlockedOnType: String? = entity.blockedOnType
        if (_tmpBlockedOnType == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpBlockedOnType)
        }
        val _tmpBlockedOnKey: String? = entity.blockedOnKey
        if (_tmpBlockedOnKey == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpBlockedOnKey)
        }
        statement.bindLong(11, entity.attemptCount.toLong())
        statement.bindLong(12, entity.firstDeferredAtMs)
        // Must carry the same value as parameter 1, since the row to update is located by the
        // entity's own server_seq.
        statement.bindLong(13, entity.serverSeq)
      }
    })

  /**
   * Runs on a writable connection inside a transaction.
   */
  public override suspend fun upsert(entity: SyncInboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSyncInboxEntity.upsert(_connection, entity)
  }

  /**
   * All entities are upserted inside one transaction, so a failure part way through applies none
   * of them.
   */
  public override suspend fun upsertAll(entities: List<SyncInboxEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSyncInboxEntity.upsert(_connection, entities)
  }

  /**
   * Returns every inbox row in ascending server_seq order with no limit, so the whole table lands
   * in one list. An empty table gives an empty list.
   */
  public override suspend fun all(): List<SyncInboxEntity> {
    val _sql: String = "SELECT * FROM sync_inbox ORDER BY server_seq ASC"
    // Read-only and outside an explicit transaction.
    return performSuspending(__db, true, false) { _connection ->
      allRows(_connection, _sql)
    }
  }

  /**
   * Counts all rows, whether blocked, deleted or past their attempts. blockedCount and
   * actionableCount narrow the same table down with a WHERE.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sync_inbox"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row; the 0 branch only covers a statement that returns none.
        if (_stmt.step()) {
          // getLong reads the 64-bit count, and toInt narrows it to the Int this method returns.
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        // The last expression of the block is the value performSuspending hands back to the
        // caller.
        _result
      } finally {
        // Closing in finally releases the statement even when step or a column read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Re-runs the count and emits a new value whenever sync_inbox is written through this database.
   * Writes to sync_meta do not trigger it.
   */
  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM sync_inbox"
    // The table array decides which writes wake the flow. If this query ever reads another table,
    // that table must be listed here too, or changes to it will not produce a new count.
    return createFlow(__db, false, arrayOf("sync_inbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Each re-run prepares and closes its own statement on the connection the flow supplies, so
      // no statement outlives one emission.
      try {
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
   * Rows eligible for another attempt. A row must have fewer than maxAttempts tries. It must also
   * be unblocked, or blocked on an entity that has a live (deleted = 0) sync_meta row. With
   * maxAttempts = 3, rows with 0, 1 or 2 attempts qualify. A row blocked on a key with no
   * sync_meta row is left out until that row appears. Results come oldest server_seq first, at
   * most limit rows; in SQLite a negative LIMIT means no bound.
   */
  public override suspend fun retryable(maxAttempts: Int, limit: Int): List<SyncInboxEntity> {
    // The blocker test matches both blocked_on_type and blocked_on_key against sync_meta. A
    // blocker whose sync_meta row has deleted = 1 fails the EXISTS just as a missing one does. So
    // a row blocked on T/K stays out of this result while sync_meta holds no live T/K row,
    // whatever its attempt_count.
    val _sql: String = "\n" +
            "        SELECT * FROM sync_inbox\n" +
            "        WHERE attempt_count < ?\n" +
            "          AND (\n" +
            "            blocked_on_key IS NULL\n" +
            "            OR EXISTS (\n" +
            "              SELECT 1 FROM sync_meta m\n" +
            "              WHERE m.entity_type = sync_inbox.blocked_on_type\n" +
            "                AND m.entity_key = sync_inbox.blocked_on_key\n" +
            "                AND m.deleted = 0\n" +
            "            )\n" +
            "          )\n" +
            "        ORDER BY server_seq ASC\n" +
            "        LIMIT ?\n" +
            "        "
    // Both maxAttempts and limit arrive as Int and are widened to Long when bound.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indexes start at 1, which is why the counter starts there and not at 0.
        var _argIndex: Int = 1
        // Bind order follows the placeholders: maxAttempts first, then limit.
        _stmt.bindLong(_argIndex, maxAttempts.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once, before the first step, so the row loop does
        // not depend on the order in which SELECT * returns columns. A column missing from the
        // table throws here, before any row is read.
        val _columnIndexOfServerSeq: Int = getColumnIndexOrThrow(_stmt, "server_seq")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writer_device_id")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "received_at_ms")
        val _columnIndexOfBlockedOnType: Int = getColumnIndexOrThrow(_stmt, "blocked_on_type")
        val _columnIndexOfBlockedOnKey: Int = getColumnIndexOrThrow(_stmt, "blocked_on_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfFirstDeferredAtMs: Int = getColumnIndexOrThrow(_stmt, "first_deferred_at_ms")
        // Rows are appended in the order the statement yields them, which is the ORDER BY order.
        // No matching rows gives an empty list.
        val _result: MutableList<SyncInboxEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: SyncInboxEntity
          val _tmpServerSeq: Long
          _tmpServerSeq = _stmt.getLong(_columnIndexOfServerSeq)
          val _tmpEntityType: String
          // entity_type, entity_key, payload_json and writer_device_id are read with getText and
          // no isNull check. This mapping therefore relies on those columns never holding NULL,
          // which the adapters keep by binding them from non-null entity fields.
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpWriterDeviceId: String
          _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          // The blocker columns are checked with isNull first, so a row with no blocker maps to
          // null fields rather than being read as text.
          val _tmpBlockedOnType: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnType)) {
            _tmpBlockedOnType = null
          } else {
            _tmpBlockedOnType = _stmt.getText(_columnIndexOfBlockedOnType)
          }
          val _tmpBlockedOnKey: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnKey)) {
            _tmpBlockedOnKey = null
          } else {
            _tmpBlockedOnKey = _stmt.getText(_columnIndexOfBlockedOnKey)
          }
          val _tmpAttemptCount: Int
          // Narrowed back to Int to fit the entity field it was written from.
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFirstDeferredAtMs: Long
          _tmpFirstDeferredAtMs = _stmt.getLong(_columnIndexOfFirstDeferredAtMs)
          // Arguments are positional and follow the column order above. Several parameters share a
          // type, such as the two blocker strings and the Long timestamps. A reordered constructor
          // would still compile and would silently swap those values.
          _item = SyncInboxEntity(_tmpServerSeq,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpReceivedAtMs,_tmpBlockedOnType,_tmpBlockedOnKey,_tmpAttemptCount,_tmpFirstDeferredAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Blocked rows whose blocker is not marked deleted: either the blocker has no sync_meta row yet,
   * or its row has deleted = 0. Rows whose blocker is marked deleted never appear here. Ordered
   * oldest first_deferred_at_ms first, with server_seq breaking ties. attempt_count is not
   * consulted.
   */
  public override suspend fun blockedRowsAwaitingProbe(limit: Int): List<SyncInboxEntity> {
    // The blocker test is the reverse of the one in retryable: NOT EXISTS over deleted = 1 instead
    // of EXISTS over deleted = 0. So a row whose blocker has no sync_meta row appears here but not
    // in retryable, and a row with a live blocker appears in both.
    val _sql: String = "\n" +
            "        SELECT * FROM sync_inbox\n" +
            "        WHERE blocked_on_key IS NOT NULL\n" +
            "          AND NOT EXISTS (\n" +
            "            SELECT 1 FROM sync_meta blocker\n" +
            "            WHERE blocker.entity_type = sync_inbox.blocked_on_type\n" +
            "              AND blocker.entity_key = sync_inbox.blocked_on_key\n" +
            "              AND blocker.deleted = 1\n" +
            "          )\n" +
            "        ORDER BY first_deferred_at_ms ASC, server_seq ASC\n" +
            "        LIMIT ?\n" +
            "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is the LIMIT, bound at index 1.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfServerSeq: Int = getColumnIndexOrThrow(_stmt, "server_seq")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writer_device_id")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "received_at_ms")
        val _columnIndexOfBlockedOnType: Int = getColumnIndexOrThrow(_stmt, "blocked_on_type")
        val _columnIndexOfBlockedOnKey: Int = getColumnIndexOrThrow(_stmt, "blocked_on_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfFirstDeferredAtMs: Int = getColumnIndexOrThrow(_stmt, "first_deferred_at_ms")
        // Rows arrive oldest first_deferred_at_ms first, so a small limit always takes the rows
        // deferred longest ago.
        val _result: MutableList<SyncInboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncInboxEntity
          val _tmpServerSeq: Long
          _tmpServerSeq = _stmt.getLong(_columnIndexOfServerSeq)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpWriterDeviceId: String
          _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          val _tmpBlockedOnType: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnType)) {
            _tmpBlockedOnType = null
          } else {
            _tmpBlockedOnType = _stmt.getText(_columnIndexOfBlockedOnType)
          }
          val _tmpBlockedOnKey: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnKey)) {
            _tmpBlockedOnKey = null
          } else {
            _tmpBlockedOnKey = _stmt.getText(_columnIndexOfBlockedOnKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFirstDeferredAtMs: Long
          _tmpFirstDeferredAtMs = _stmt.getLong(_columnIndexOfFirstDeferredAtMs)
          _item = SyncInboxEntity(_tmpServerSeq,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpReceivedAtMs,_tmpBlockedOnType,_tmpBlockedOnKey,_tmpAttemptCount,_tmpFirstDeferredAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all blocked rows. Rows whose blocker is not marked deleted sort ahead of rows whose
   * blocker is, because the CASE yields 0 for the former and 1 for the latter. Within each group
   * the order is oldest first_deferred_at_ms, then server_seq.
   */
  public override suspend fun blockedRowsForEviction(limit: Int): List<SyncInboxEntity> {
    // Take three blocked rows. A has a live blocker and was deferred at 500. B has a blocker
    // marked deleted and was deferred at 100. C's blocker has no sync_meta row and it was deferred
    // at 300. The CASE gives them 0, 1 and 0, so they sort C, A, B even though B was deferred
    // first. LIMIT applies after this order, so limit 2 returns only C and A.
    val _sql: String = "\n" +
            "        SELECT * FROM sync_inbox\n" +
            "        WHERE blocked_on_key IS NOT NULL\n" +
            "        ORDER BY\n" +
            "          CASE\n" +
            "            WHEN EXISTS (\n" +
            "              SELECT 1 FROM sync_meta blocker\n" +
            "              WHERE blocker.entity_type = sync_inbox.blocked_on_type\n" +
            "                AND blocker.entity_key = sync_inbox.blocked_on_key\n" +
            "                AND blocker.deleted = 1\n" +
            "            ) THEN 1\n" +
            "            ELSE 0\n" +
            "          END ASC,\n" +
            "          first_deferred_at_ms ASC,\n" +
            "          server_seq ASC\n" +
            "        LIMIT ?\n" +
            "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only the LIMIT is bound. The CASE subquery takes its values from each row's own blocker
        // columns.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfServerSeq: Int = getColumnIndexOrThrow(_stmt, "server_seq")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writer_device_id")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "received_at_ms")
        val _columnIndexOfBlockedOnType: Int = getColumnIndexOrThrow(_stmt, "blocked_on_type")
        val _columnIndexOfBlockedOnKey: Int = getColumnIndexOrThrow(_stmt, "blocked_on_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfFirstDeferredAtMs: Int = getColumnIndexOrThrow(_stmt, "first_deferred_at_ms")
        val _result: MutableList<SyncInboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncInboxEntity
          val _tmpServerSeq: Long
          _tmpServerSeq = _stmt.getLong(_columnIndexOfServerSeq)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpWriterDeviceId: String
          _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          val _tmpBlockedOnType: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnType)) {
            _tmpBlockedOnType = null
          } else {
            _tmpBlockedOnType = _stmt.getText(_columnIndexOfBlockedOnType)
          }
          val _tmpBlockedOnKey: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnKey)) {
            _tmpBlockedOnKey = null
          } else {
            _tmpBlockedOnKey = _stmt.getText(_columnIndexOfBlockedOnKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFirstDeferredAtMs: Long
          _tmpFirstDeferredAtMs = _stmt.getLong(_columnIndexOfFirstDeferredAtMs)
          _item = SyncInboxEntity(_tmpServerSeq,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpReceivedAtMs,_tmpBlockedOnType,_tmpBlockedOnKey,_tmpAttemptCount,_tmpFirstDeferredAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every blocked row whatever state its blocker is in, so the result is never below
   * actionableBlockedCount. The difference between the two is the number of rows whose blocker is
   * marked deleted.
   */
  public override suspend fun blockedCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM sync_inbox WHERE blocked_on_key IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
   * Counts the same rows blockedRowsAwaitingProbe selects, without a limit. The two predicates
   * must stay in step for the count to describe that query.
   */
  public override suspend fun actionableBlockedCount(): Int {
    val _sql: String = "\n" +
            "        SELECT COUNT(*) FROM sync_inbox\n" +
            "        WHERE blocked_on_key IS NOT NULL\n" +
            "          AND NOT EXISTS (\n" +
            "            SELECT 1 FROM sync_meta blocker\n" +
            "            WHERE blocker.entity_type = sync_inbox.blocked_on_type\n" +
            "              AND blocker.entity_key = sync_inbox.blocked_on_key\n" +
            "              AND blocker.deleted = 1\n" +
            "          )\n" +
            "        "
    // No parameters are bound. The filter is fixed in the SQL, and the correlated subquery reads
    // each row's own blocker columns.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
   * Counts every row except terminal ones. A row is terminal if it is blocked on a blocker marked
   * deleted, or if it is unblocked with attempt_count >= maxAttempts. Blocked rows are counted
   * whatever their attempt_count. With maxAttempts = 3, an unblocked row with 3 attempts is
   * excluded, while a row with 5 attempts blocked on a missing or live blocker is counted.
   */
  public override suspend fun actionableCount(maxAttempts: Int): Int {
    // The inbox row's own deleted flag plays no part here, unlike in terminalCountsByEntityType,
    // which also requires deleted = 0. A row whose blocker has no sync_meta row is never terminal
    // under this test, so it is counted however long it has waited.
    val _sql: String = "\n" +
            "        SELECT COUNT(*) FROM sync_inbox\n" +
            "        WHERE NOT (\n" +
            "          (\n" +
            "            blocked_on_key IS NOT NULL\n" +
            "            AND EXISTS (\n" +
            "              SELECT 1 FROM sync_meta blocker\n" +
            "              WHERE blocker.entity_type = sync_inbox.blocked_on_type\n" +
            "                AND blocker.entity_key = sync_inbox.blocked_on_key\n" +
            "                AND blocker.deleted = 1\n" +
            "            )\n" +
            "          )\n" +
            "          OR (blocked_on_key IS NULL AND attempt_count >= ?)\n" +
            "        )\n" +
            "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // maxAttempts fills the single placeholder, which sits in the unblocked branch of the
        // terminal test.
        _stmt.bindLong(_argIndex, maxAttempts.toLong())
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
   * Uses the same terminal predicate as actionableCount. It keeps only rows with deleted = 0 whose
   * own entity_type and entity_key have no sync_meta row at all. COUNT(DISTINCT entity_key) counts
   * each key once, so three terminal rows for one key give a count of 1.
   */
  public override suspend fun terminalCountsByEntityType(maxAttempts: Int): List<SyncInboxTypeCount> {
    // A row is counted only if three tests all hold: its own deleted is 0, it is terminal, and
    // sync_meta has no row at all for its own type and key, whatever that row's deleted value.
    // Take maxAttempts 3 and three rows of type T: key K1 at 4 attempts, K1 again at 3 attempts,
    // and K2 blocked on a deleted blocker. With no sync_meta row for T/K1 or T/K2, the result is
    // one entry, T with count 2.
    val _sql: String = "\n" +
            "        SELECT entity_type AS entityType, COUNT(DISTINCT entity_key) AS count\n" +
            "        FROM sync_inbox\n" +
            "        WHERE deleted = 0\n" +
            "          AND (\n" +
            "            (\n" +
            "              blocked_on_key IS NOT NULL\n" +
            "              AND EXISTS (\n" +
            "                SELECT 1 FROM sync_meta blocker\n" +
            "                WHERE blocker.entity_type = sync_inbox.blocked_on_type\n" +
            "                  AND blocker.entity_key = sync_inbox.blocked_on_key\n" +
            "                  AND blocker.deleted = 1\n" +
            "              )\n" +
            "            )\n" +
            "            OR (blocked_on_key IS NULL AND attempt_count >= ?)\n" +
            "          )\n" +
            "          AND NOT EXISTS (\n" +
            "            SELECT 1 FROM sync_meta own\n" +
            "            WHERE own.entity_type = sync_inbox.entity_type\n" +
            "              AND own.entity_key = sync_inbox.entity_key\n" +
            "          )\n" +
            "        GROUP BY entity_type\n" +
            "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, maxAttempts.toLong())
        // Columns are read by position, so the SELECT must keep entity_type first and the count
        // second.
        val _columnIndexOfEntityType: Int = 0
        val _columnIndexOfCount: Int = 1
        // A type with no qualifying rows gets no entry rather than a zero count, so an empty list
        // means no terminal rows at all.
        val _result: MutableList<SyncInboxTypeCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncInboxTypeCount
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpCount: Long
          // The count stays a Long, as SyncInboxTypeCount takes it.
          _tmpCount = _stmt.getLong(_columnIndexOfCount)
          _item = SyncInboxTypeCount(_tmpEntityType,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the rows that terminalCountsByEntityType counts, one entry per row rather than per
   * key, in server_seq order. The two WHERE clauses must stay identical for the counts to match
   * these rows.
   */
  public override suspend fun terminalRows(maxAttempts: Int): List<SyncInboxEntity> {
    // For the example given for terminalCountsByEntityType, this returns all three rows, two of
    // them for K1, lowest server_seq first. Unlike the count, there is no GROUP BY and no LIMIT
    // here.
    val _sql: String = "\n" +
            "        SELECT * FROM sync_inbox\n" +
            "        WHERE deleted = 0\n" +
            "          AND (\n" +
            "            (\n" +
            "              blocked_on_key IS NOT NULL\n" +
            "              AND EXISTS (\n" +
            "                SELECT 1 FROM sync_meta blocker\n" +
            "                WHERE blocker.entity_type = sync_inbox.blocked_on_type\n" +
            "                  AND blocker.entity_key = sync_inbox.blocked_on_key\n" +
            "                  AND blocker.deleted = 1\n" +
            "              )\n" +
            "            )\n" +
            "            OR (blocked_on_key IS NULL AND attempt_count >= ?)\n" +
            "          )\n" +
            "          AND NOT EXISTS (\n" +
            "            SELECT 1 FROM sync_meta own\n" +
            "            WHERE own.entity_type = sync_inbox.entity_type\n" +
            "              AND own.entity_key = sync_inbox.entity_key\n" +
            "          )\n" +
            "        ORDER BY server_seq ASC\n" +
            "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Same single placeholder as in terminalCountsByEntityType, bound to maxAttempts.
        _stmt.bindLong(_argIndex, maxAttempts.toLong())
        val _columnIndexOfServerSeq: Int = getColumnIndexOrThrow(_stmt, "server_seq")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writer_device_id")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "received_at_ms")
        val _columnIndexOfBlockedOnType: Int = getColumnIndexOrThrow(_stmt, "blocked_on_type")
        val _columnIndexOfBlockedOnKey: Int = getColumnIndexOrThrow(_stmt, "blocked_on_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfFirstDeferredAtMs: Int = getColumnIndexOrThrow(_stmt, "first_deferred_at_ms")
        val _result: MutableList<SyncInboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncInboxEntity
          val _tmpServerSeq: Long
          _tmpServerSeq = _stmt.getLong(_columnIndexOfServerSeq)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpWriterDeviceId: String
          _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          val _tmpBlockedOnType: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnType)) {
            _tmpBlockedOnType = null
          } else {
            _tmpBlockedOnType = _stmt.getText(_columnIndexOfBlockedOnType)
          }
          val _tmpBlockedOnKey: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnKey)) {
            _tmpBlockedOnKey = null
          } else {
            _tmpBlockedOnKey = _stmt.getText(_columnIndexOfBlockedOnKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFirstDeferredAtMs: Long
          _tmpFirstDeferredAtMs = _stmt.getLong(_columnIndexOfFirstDeferredAtMs)
          _item = SyncInboxEntity(_tmpServerSeq,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpReceivedAtMs,_tmpBlockedOnType,_tmpBlockedOnKey,_tmpAttemptCount,_tmpFirstDeferredAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts rows, not distinct keys as terminalCountsByEntityType does, so a key with two inbox
   * rows adds 2.
   */
  public override suspend fun countsByEntityType(): List<SyncInboxTypeCount> {
    // Every row is included, deleted and blocked ones too. A type with no rows is missing from the
    // result rather than reported with 0.
    val _sql: String = "\n" +
            "        SELECT entity_type AS entityType, COUNT(*) AS count\n" +
            "        FROM sync_inbox\n" +
            "        GROUP BY entity_type\n" +
            "        "
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Read by position, matching the SELECT order of entity_type then count.
        val _columnIndexOfEntityType: Int = 0
        val _columnIndexOfCount: Int = 1
        val _result: MutableList<SyncInboxTypeCount> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncInboxTypeCount
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpCount: Long
          _tmpCount = _stmt.getLong(_columnIndexOfCount)
          _item = SyncInboxTypeCount(_tmpEntityType,_tmpCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no ORDER BY, so key order is unspecified. A key with several rows appears once per
   * row.
   */
  public override suspend fun keysForType(entityType: String): List<String> {
    // Matches entity_type exactly and also returns the keys of deleted and blocked rows.
    val _sql: String = "SELECT entity_key FROM sync_inbox WHERE entity_type = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, entityType)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Reads column 0, the only column selected.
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
   * Takes one placeholder per element. An empty list gives IN (), which SQLite accepts and which
   * matches nothing. A list longer than SQLite's host-parameter limit fails when the statement is
   * prepared.
   */
  public override suspend fun findByServerSeqs(seqs: List<Long>): List<SyncInboxEntity> {
    // The SQL text depends on the list size, so it is built on every call. For seqs [7, 9, 12],
    // appendPlaceholders writes three placeholders, giving IN (?,?,?).
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM sync_inbox WHERE server_seq IN (")
    val _inputSize: Int = seqs.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // There is no ORDER BY, so result order is unspecified. Requested seqs with no row are simply
    // absent from the result.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Values bind in list order from index 1. A seq listed twice binds twice but still returns
        // its row once, because IN only tests membership.
        for (_item: Long in seqs) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfServerSeq: Int = getColumnIndexOrThrow(_stmt, "server_seq")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writer_device_id")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "received_at_ms")
        val _columnIndexOfBlockedOnType: Int = getColumnIndexOrThrow(_stmt, "blocked_on_type")
        val _columnIndexOfBlockedOnKey: Int = getColumnIndexOrThrow(_stmt, "blocked_on_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfFirstDeferredAtMs: Int = getColumnIndexOrThrow(_stmt, "first_deferred_at_ms")
        val _result: MutableList<SyncInboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SyncInboxEntity
          val _tmpServerSeq: Long
          _tmpServerSeq = _stmt.getLong(_columnIndexOfServerSeq)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpWriterDeviceId: String
          _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          val _tmpBlockedOnType: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnType)) {
            _tmpBlockedOnType = null
          } else {
            _tmpBlockedOnType = _stmt.getText(_columnIndexOfBlockedOnType)
          }
          val _tmpBlockedOnKey: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnKey)) {
            _tmpBlockedOnKey = null
          } else {
            _tmpBlockedOnKey = _stmt.getText(_columnIndexOfBlockedOnKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFirstDeferredAtMs: Long
          _tmpFirstDeferredAtMs = _stmt.getLong(_columnIndexOfFirstDeferredAtMs)
          _item_1 = SyncInboxEntity(_tmpServerSeq,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpReceivedAtMs,_tmpBlockedOnType,_tmpBlockedOnKey,_tmpAttemptCount,_tmpFirstDeferredAtMs)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both blocked_on_type and blocked_on_key must match exactly; rows with a null blocker never
   * match.
   */
  public override suspend fun findBlockedOn(blockedOnType: String, blockedOnKey: String):
      List<SyncInboxEntity> {
    // There is no ORDER BY, so row order is unspecified. Rows blocked on the pair are returned
    // whatever their own deleted flag or attempt_count.
    val _sql: String = "SELECT * FROM sync_inbox WHERE blocked_on_type = ? AND blocked_on_key = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, blockedOnType)
        _argIndex = 2
        _stmt.bindText(_argIndex, blockedOnKey)
        val _columnIndexOfServerSeq: Int = getColumnIndexOrThrow(_stmt, "server_seq")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
        val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payload_json")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
        val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writer_device_id")
        val _columnIndexOfReceivedAtMs: Int = getColumnIndexOrThrow(_stmt, "received_at_ms")
        val _columnIndexOfBlockedOnType: Int = getColumnIndexOrThrow(_stmt, "blocked_on_type")
        val _columnIndexOfBlockedOnKey: Int = getColumnIndexOrThrow(_stmt, "blocked_on_key")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfFirstDeferredAtMs: Int = getColumnIndexOrThrow(_stmt, "first_deferred_at_ms")
        val _result: MutableList<SyncInboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SyncInboxEntity
          val _tmpServerSeq: Long
          _tmpServerSeq = _stmt.getLong(_columnIndexOfServerSeq)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpEntityKey: String
          _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp != 0
          val _tmpUpdatedAtMs: Long
          _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
          val _tmpWriterDeviceId: String
          _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
          val _tmpReceivedAtMs: Long
          _tmpReceivedAtMs = _stmt.getLong(_columnIndexOfReceivedAtMs)
          val _tmpBlockedOnType: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnType)) {
            _tmpBlockedOnType = null
          } else {
            _tmpBlockedOnType = _stmt.getText(_columnIndexOfBlockedOnType)
          }
          val _tmpBlockedOnKey: String?
          if (_stmt.isNull(_columnIndexOfBlockedOnKey)) {
            _tmpBlockedOnKey = null
          } else {
            _tmpBlockedOnKey = _stmt.getText(_columnIndexOfBlockedOnKey)
          }
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpFirstDeferredAtMs: Long
          _tmpFirstDeferredAtMs = _stmt.getLong(_columnIndexOfFirstDeferredAtMs)
          _item = SyncInboxEntity(_tmpServerSeq,_tmpEntityType,_tmpEntityKey,_tmpPayloadJson,_tmpDeleted,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpReceivedAtMs,_tmpBlockedOnType,_tmpBlockedOnKey,_tmpAttemptCount,_tmpFirstDeferredAtMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the block and resets attempt_count to 0 on every row whose blocked_on_key is in keys,
   * whatever its blocked_on_type. Returns the number of rows changed; an empty keys list changes
   * none.
   */
  public override suspend fun unblockByKeys(keys: List<String>): Int {
    // With keys [K], a row blocked on type A with key K and a row blocked on type B with key K are
    // both cleared and reset to attempt_count 0, and the method returns 2. Rows blocked on other
    // keys keep their blocker and their count.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("\n")
    _stringBuilder.append("        UPDATE sync_inbox")
    _stringBuilder.append("\n")
    _stringBuilder.append("        SET blocked_on_type = NULL, blocked_on_key = NULL, attempt_count = 0")
    _stringBuilder.append("\n")
    _stringBuilder.append("        WHERE blocked_on_key IN (")
    val _inputSize: Int = keys.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    // The IN list is closed before the trailing whitespace so the statement stays well formed.
    _stringBuilder.append("\n")
    _stringBuilder.append("        ")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Each key fills the next placeholder in list order. A duplicate key only repeats a value
        // in the IN list and does not change any row twice.
        for (_item: String in keys) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // An UPDATE yields no result rows, so one step runs it to completion.
        _stmt.step()
        // Reads the change count of the statement just stepped, so it must follow step() on the
        // same connection.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Resets attempt_count on every unblocked row, so each one falls under maxAttempts again in
   * retryable. Blocked rows keep their counts.
   */
  public override suspend fun resetAttemptsForUnblockedNullBlockers(): Int {
    // The returned count includes rows that already had attempt_count 0, since SQLite counts every
    // row the UPDATE matched, not only those whose value changed.
    val _sql: String = "\n" +
            "        UPDATE sync_inbox\n" +
            "        SET attempt_count = 0\n" +
            "        WHERE blocked_on_key IS NULL\n" +
            "        "
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        // Reads the change count right after step on the same connection, as unblockByKeys does.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the number of rows deleted. Placeholders follow the same rules as findByServerSeqs, so
   * an empty list deletes nothing.
   */
  public override suspend fun deleteByServerSeqs(seqs: List<Long>): Int {
    // Given seqs [5, 6] with only 5 present, one row is deleted and 1 is returned. Unknown seqs
    // are ignored without error.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM sync_inbox WHERE server_seq IN (")
    val _inputSize: Int = seqs.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in seqs) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every inbox row and returns no count. Collectors of observeCount then see 0.
   */
  public override suspend fun clear() {
    // Runs as a transactional write like the other writes, but the change count is never read, so
    // callers cannot learn how many rows were removed.
    val _sql: String = "DELETE FROM sync_inbox"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A DELETE yields no result rows, so one step runs it to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed, because every column maps directly to a Long, a String or a
   * Boolean.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    /**
     * Also empty: every method returns a list, an Int, Unit or a Flow of Int, and none of these
     * needs a converter.
     */
    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
