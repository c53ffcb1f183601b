/*
 * Reads and rebuilds a summary table, sync_digest, that totals live sync_meta rows per scope and
 * entity type. The totals are row counts plus sums of two per-row values, digest_h1 and digest_h2.
 * Reads go from coarse to fine. typeNodes folds every scope into one node per entity type,
 * scopeNodes lists the stored scope totals, bucketNodes regroups live sync_meta rows into buckets,
 * and leaves returns single keys. countUnplaced and unplaced report live rows that have no
 * digest_h1 yet and so are left out of every total. clear and insertRecomputed rebuild the table
 * and must be called in that order.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.SyncDigestEntity
import com.velnoro.p3.data.room.entities.SyncMetaEntity

import kotlin.reflect.KClass

/**
 * Implements SyncDigestDao over one RoomDatabase. Each method prepares its statement on the
 * connection handed in by performSuspending and closes it in a finally block, so a failed step
 * still releases it.
 */
@Suppress("deprecation", "removal", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class SyncDigestDao_Impl(
    __db: RoomDatabase,
) : SyncDigestDao {
    /**
     * The only state the class has. It is set once in init and passed to every performSuspending
     * call.
     */
    private val __db: RoomDatabase

    init {
        this.__db = __db
    }

    /**
     * Returns one node per entity type by summing the stored scope rows of that type. The literal
     * '' scope and the -1 bucket mark the node as a type-level total rather than a real scope or
     * bucket. Example: stored rows (a, note, 3, 10, 4) and (b, note, 2, 5, 1) become ('', note,
     * -1, 5, 15, 5). An empty sync_digest gives an empty list.
     */
    public override suspend fun typeNodes(): List<LedgerDigestNodeRow> {
        val _sql: String = """
        |
        |        SELECT '' AS scope, entity_type, -1 AS bucket,
        |               SUM(row_count) AS row_count, SUM(sum_h1) AS sum_h1, SUM(sum_h2) AS sum_h2
        |        FROM sync_digest
        |        GROUP BY entity_type
        |        
        """.trimMargin()
        // The flags passed here are (true, false) for every query in this class. The two writes
        // pass (false, true).
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The indices are fixed to the SELECT column order rather than looked up by name.
                // Reordering or adding SELECT columns means changing these numbers too.
                val _columnIndexOfScope: Int = 0
                val _columnIndexOfEntityType: Int = 1
                val _columnIndexOfBucket: Int = 2
                val _columnIndexOfRowCount: Int = 3
                val _columnIndexOfSumH1: Int = 4
                val _columnIndexOfSumH2: Int = 5
                val _result: MutableList<LedgerDigestNodeRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: LedgerDigestNodeRow
                    val _tmpScope: String
                    // The scope is read as non-null text. That holds here because it is the
                    // literal '' and never NULL.
                    _tmpScope = _stmt.getText(_columnIndexOfScope)
                    val _tmpEntityType: String
                    _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
                    val _tmpBucket: Int
                    // The bucket is always the literal -1 in this query, so narrowing it to Int
                    // cannot lose digits.
                    _tmpBucket = _stmt.getLong(_columnIndexOfBucket).toInt()
                    val _tmpRowCount: Long
                    _tmpRowCount = _stmt.getLong(_columnIndexOfRowCount)
                    val _tmpSumH1: Long
                    _tmpSumH1 = _stmt.getLong(_columnIndexOfSumH1)
                    val _tmpSumH2: Long
                    _tmpSumH2 = _stmt.getLong(_columnIndexOfSumH2)
                    _item = LedgerDigestNodeRow(_tmpScope,_tmpEntityType,_tmpBucket,_tmpRowCount,_tmpSumH1,_tmpSumH2)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the stored per-scope rows for the given entity types and skips scopes whose
     * row_count is 0. The bucket is again -1 because these rows are totals over all buckets. Types
     * that are not in the list or have no rows produce nothing.
     */
    public override suspend fun scopeNodes(entityTypes: List<String>): List<LedgerDigestNodeRow> {
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("\n")
        _stringBuilder.append("        SELECT scope, entity_type, -1 AS bucket, row_count, sum_h1, sum_h2")
        _stringBuilder.append("\n")
        _stringBuilder.append("        FROM sync_digest")
        _stringBuilder.append("\n")
        _stringBuilder.append("        WHERE entity_type IN (")
        val _inputSize: Int = entityTypes.size
        // Appends one comma-separated placeholder per list element. An empty list gives "IN ()",
        // which SQLite treats as false, so the query then returns no rows.
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(") AND row_count != 0")
        _stringBuilder.append("\n")
        _stringBuilder.append("        ")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // SQLite parameters are numbered from 1. Values are bound in list order to match
                // the placeholders added above.
                var _argIndex: Int = 1
                for (_item: String in entityTypes) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                val _columnIndexOfScope: Int = 0
                val _columnIndexOfEntityType: Int = 1
                val _columnIndexOfBucket: Int = 2
                val _columnIndexOfRowCount: Int = 3
                val _columnIndexOfSumH1: Int = 4
                val _columnIndexOfSumH2: Int = 5
                val _result: MutableList<LedgerDigestNodeRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item_1: LedgerDigestNodeRow
                    val _tmpScope: String
                    // Read as non-null text. A NULL scope stored in sync_digest would not come
                    // back as null here.
                    _tmpScope = _stmt.getText(_columnIndexOfScope)
                    val _tmpEntityType: String
                    _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
                    val _tmpBucket: Int
                    _tmpBucket = _stmt.getLong(_columnIndexOfBucket).toInt()
                    val _tmpRowCount: Long
                    _tmpRowCount = _stmt.getLong(_columnIndexOfRowCount)
                    val _tmpSumH1: Long
                    _tmpSumH1 = _stmt.getLong(_columnIndexOfSumH1)
                    val _tmpSumH2: Long
                    _tmpSumH2 = _stmt.getLong(_columnIndexOfSumH2)
                    _item_1 = LedgerDigestNodeRow(_tmpScope,_tmpEntityType,_tmpBucket,_tmpRowCount,_tmpSumH1,_tmpSumH2)
                    _result.add(_item_1)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Computes bucket totals live from sync_meta rather than from sync_digest. It uses the same
     * filter as insertRecomputed: not deleted and digest_h1 present. Right after a rebuild, the
     * buckets of one scope and type therefore add up to that scope's stored row. Example: rows in
     * bucket 0 with h1 values 4 and 6 give (scope, type, 0, 2, 10, ...).
     */
    public override suspend fun bucketNodes(entityType: String, scope: String): List<LedgerDigestNodeRow> {
        val _sql: String = """
        |
        |        SELECT digest_scope AS scope, entity_type, digest_bucket AS bucket,
        |               COUNT(*) AS row_count, SUM(digest_h1) AS sum_h1, SUM(digest_h2) AS sum_h2
        |        FROM sync_meta
        |        WHERE entity_type = ? AND digest_scope = ?
        |          AND deleted = 0 AND digest_h1 IS NOT NULL
        |        GROUP BY digest_bucket
        |        
        """.trimMargin()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The order of the bindings follows the placeholders, with entity_type first and
                // digest_scope second. Swapping them would silently match no rows.
                _stmt.bindText(_argIndex, entityType)
                _argIndex = 2
                _stmt.bindText(_argIndex, scope)
                val _columnIndexOfScope: Int = 0
                val _columnIndexOfEntityType: Int = 1
                val _columnIndexOfBucket: Int = 2
                val _columnIndexOfRowCount: Int = 3
                val _columnIndexOfSumH1: Int = 4
                val _columnIndexOfSumH2: Int = 5
                val _result: MutableList<LedgerDigestNodeRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: LedgerDigestNodeRow
                    val _tmpScope: String
                    _tmpScope = _stmt.getText(_columnIndexOfScope)
                    val _tmpEntityType: String
                    _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
                    val _tmpBucket: Int
                    // digest_bucket is read as a Long and narrowed to Int, the type the node row
                    // uses.
                    _tmpBucket = _stmt.getLong(_columnIndexOfBucket).toInt()
                    val _tmpRowCount: Long
                    _tmpRowCount = _stmt.getLong(_columnIndexOfRowCount)
                    val _tmpSumH1: Long
                    _tmpSumH1 = _stmt.getLong(_columnIndexOfSumH1)
                    val _tmpSumH2: Long
                    _tmpSumH2 = _stmt.getLong(_columnIndexOfSumH2)
                    _item = LedgerDigestNodeRow(_tmpScope,_tmpEntityType,_tmpBucket,_tmpRowCount,_tmpSumH1,_tmpSumH2)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Lists each live, placed key with its two digest values for one scope. The list covers either
     * one bucket or, when bucket is negative, all buckets. Example: bucket = -1 makes "? < 0"
     * true, so every bucket matches. bucket = 3 makes it false, so only digest_bucket = 3 rows
     * return.
     */
    public override suspend fun leaves(
        entityType: String,
        scope: String,
        bucket: Int,
    ): List<LedgerDigestLeafRow> {
        val _sql: String = """
        |
        |        SELECT entity_key, digest_h1, digest_h2
        |        FROM sync_meta
        |        WHERE entity_type = ? AND digest_scope = ?
        |          AND (? < 0 OR digest_bucket = ?)
        |          AND deleted = 0 AND digest_h1 IS NOT NULL
        |        
        """.trimMargin()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, entityType)
                _argIndex = 2
                _stmt.bindText(_argIndex, scope)
                _argIndex = 3
                // The same bucket value fills both placeholders, first for the negative test and
                // then for the equality match. Both bindings are needed because the query names it
                // twice.
                _stmt.bindLong(_argIndex, bucket.toLong())
                _argIndex = 4
                _stmt.bindLong(_argIndex, bucket.toLong())
                val _columnIndexOfEntityKey: Int = 0
                val _columnIndexOfDigestH1: Int = 1
                val _columnIndexOfDigestH2: Int = 2
                val _result: MutableList<LedgerDigestLeafRow> = mutableListOf()
                while (_stmt.step()) {
                    val _item: LedgerDigestLeafRow
                    val _tmpEntityKey: String
                    // Keys and digests are read without null checks. digest_h1 is guaranteed by
                    // the WHERE clause.
                    _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
                    val _tmpDigestH1: Long
                    _tmpDigestH1 = _stmt.getLong(_columnIndexOfDigestH1)
                    val _tmpDigestH2: Long
                    _tmpDigestH2 = _stmt.getLong(_columnIndexOfDigestH2)
                    _item = LedgerDigestLeafRow(_tmpEntityKey,_tmpDigestH1,_tmpDigestH2)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts live rows that have not been given a digest_h1 yet. These rows are missing from every
     * total above until something assigns their digest fields.
     */
    public override suspend fun countUnplaced(): Long {
        val _sql: String = "SELECT COUNT(*) FROM sync_meta WHERE deleted = 0 AND digest_h1 IS NULL"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Long
                // COUNT(*) always yields exactly one row, so the 0 branch only guards against a
                // step that returns no row.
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
     * Fetches up to limit live rows that have no digest_h1. A negative limit in SQLite means no
     * upper bound, and zero returns nothing.
     */
    public override suspend fun unplaced(limit: Int): List<SyncMetaEntity> {
        val _sql: String = "SELECT * FROM sync_meta WHERE deleted = 0 AND digest_h1 IS NULL LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, limit.toLong())
                // SELECT * gives no fixed column order, so each index is looked up by name. A
                // missing column throws here before any row is read.
                val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
                val _columnIndexOfEntityKey: Int = getColumnIndexOrThrow(_stmt, "entity_key")
                val _columnIndexOfUpdatedAtMs: Int = getColumnIndexOrThrow(_stmt, "updated_at_ms")
                val _columnIndexOfWriterDeviceId: Int = getColumnIndexOrThrow(_stmt, "writer_device_id")
                val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
                val _columnIndexOfPayloadHash: Int = getColumnIndexOrThrow(_stmt, "payload_hash")
                val _columnIndexOfDigestScope: Int = getColumnIndexOrThrow(_stmt, "digest_scope")
                val _columnIndexOfDigestBucket: Int = getColumnIndexOrThrow(_stmt, "digest_bucket")
                val _columnIndexOfDigestH1: Int = getColumnIndexOrThrow(_stmt, "digest_h1")
                val _columnIndexOfDigestH2: Int = getColumnIndexOrThrow(_stmt, "digest_h2")
                val _result: MutableList<SyncMetaEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SyncMetaEntity
                    val _tmpEntityType: String
                    _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
                    val _tmpEntityKey: String
                    _tmpEntityKey = _stmt.getText(_columnIndexOfEntityKey)
                    val _tmpUpdatedAtMs: Long
                    _tmpUpdatedAtMs = _stmt.getLong(_columnIndexOfUpdatedAtMs)
                    val _tmpWriterDeviceId: String
                    _tmpWriterDeviceId = _stmt.getText(_columnIndexOfWriterDeviceId)
                    val _tmpDeleted: Boolean
                    val _tmp: Int
                    // deleted is stored as an integer, and any non-zero value counts as true. This
                    // query only returns rows where it is 0.
                    _tmp = _stmt.getLong(_columnIndexOfDeleted).toInt()
                    _tmpDeleted = _tmp != 0
                    val _tmpPayloadHash: String?
                    if (_stmt.isNull(_columnIndexOfPayloadHash)) {
                        _tmpPayloadHash = null
                    } else {
                        _tmpPayloadHash = _stmt.getText(_columnIndexOfPayloadHash)
                    }
                    // The constructor takes only the first six columns. The four digest fields are
                    // set on the object afterwards as mutable properties.
                    _item =
                        SyncMetaEntity(_tmpEntityType,_tmpEntityKey,_tmpUpdatedAtMs,_tmpWriterDeviceId,_tmpDeleted,_tmpPayloadHash)
                    val _tmpDigestScope: String?
                    if (_stmt.isNull(_columnIndexOfDigestScope)) {
                        _tmpDigestScope = null
                    } else {
                        _tmpDigestScope = _stmt.getText(_columnIndexOfDigestScope)
                    }
                    _item.digestScope = _tmpDigestScope
                    val _tmpDigestBucket: Int?
                    if (_stmt.isNull(_columnIndexOfDigestBucket)) {
                        _tmpDigestBucket = null
                    } else {
                        _tmpDigestBucket = _stmt.getLong(_columnIndexOfDigestBucket).toInt()
                    }
                    _item.digestBucket = _tmpDigestBucket
                    // The WHERE clause makes digest_h1 NULL in every row returned here. The other
                    // digest fields are read independently and may hold values.
                    val _tmpDigestH1: Long?
                    if (_stmt.isNull(_columnIndexOfDigestH1)) {
                        _tmpDigestH1 = null
                    } else {
                        _tmpDigestH1 = _stmt.getLong(_columnIndexOfDigestH1)
                    }
                    _item.digestH1 = _tmpDigestH1
                    val _tmpDigestH2: Long?
                    if (_stmt.isNull(_columnIndexOfDigestH2)) {
                        _tmpDigestH2 = null
                    } else {
                        _tmpDigestH2 = _stmt.getLong(_columnIndexOfDigestH2)
                    }
                    _item.digestH2 = _tmpDigestH2
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the stored digest rows as they are, with no filtering or ordering. Columns are
     * matched by name because of SELECT *.
     */
    public override suspend fun all(): List<SyncDigestEntity> {
        val _sql: String = "SELECT * FROM sync_digest"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
                val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entity_type")
                val _columnIndexOfRowCount: Int = getColumnIndexOrThrow(_stmt, "row_count")
                val _columnIndexOfSumH1: Int = getColumnIndexOrThrow(_stmt, "sum_h1")
                val _columnIndexOfSumH2: Int = getColumnIndexOrThrow(_stmt, "sum_h2")
                val _result: MutableList<SyncDigestEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SyncDigestEntity
                    val _tmpScope: String
                    _tmpScope = _stmt.getText(_columnIndexOfScope)
                    val _tmpEntityType: String
                    _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
                    val _tmpRowCount: Long
                    _tmpRowCount = _stmt.getLong(_columnIndexOfRowCount)
                    val _tmpSumH1: Long
                    _tmpSumH1 = _stmt.getLong(_columnIndexOfSumH1)
                    val _tmpSumH2: Long
                    _tmpSumH2 = _stmt.getLong(_columnIndexOfSumH2)
                    _item =
                        SyncDigestEntity(_tmpScope,_tmpEntityType,_tmpRowCount,_tmpSumH1,_tmpSumH2)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes every row in sync_digest. Until insertRecomputed runs, typeNodes and scopeNodes
     * return nothing.
     */
    public override suspend fun clear() {
        val _sql: String = "DELETE FROM sync_digest"
        // Each write runs in its own performSuspending call. A read issued between clear and
        // insertRecomputed can therefore observe the empty table.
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
     * Rebuilds sync_digest with one row per (digest_scope, entity_type) pair among live rows that
     * have a digest_h1. Example: three such rows of type note in scope a, with h1 values 1, 2 and
     * 3, insert (a, note, 3, 6, sum of h2). Run it after clear, because the insert adds rows
     * without removing existing ones.
     */
    public override suspend fun insertRecomputed() {
        val _sql: String = """
        |
        |        INSERT INTO sync_digest (scope, entity_type, row_count, sum_h1, sum_h2)
        |        SELECT digest_scope, entity_type, COUNT(*), SUM(digest_h1), SUM(digest_h2)
        |        FROM sync_meta
        |        WHERE deleted = 0 AND digest_h1 IS NOT NULL
        |        GROUP BY digest_scope, entity_type
        |        
        """.trimMargin()
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // A single step executes the whole INSERT ... SELECT, because it returns no result
                // rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Both lists are empty, so these queries need no custom type converters for columns or return
     * types.
     */
    public companion object {
        public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

        public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
    }
}
