/*
 * Implements the observation delivery receipt DAO on a RoomDatabase, storing receipts keyed by
 * fingerprint and grouped by namespace. The DAO can add receipts without failing on duplicates,
 * report which fingerprints already have a receipt, and count or drop all receipts of one
 * namespace. Each method runs its SQL inside performSuspending. Writes are passed read-only false
 * and in-transaction true, and reads are passed read-only true and no transaction. Each
 * hand-prepared statement is closed in a finally block.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.ObservationDeliveryReceiptEntity
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class ObservationDeliveryReceiptDao_Impl(
  __db: RoomDatabase,
) : ObservationDeliveryReceiptDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfObservationDeliveryReceiptEntity:
      EntityInsertAdapter<ObservationDeliveryReceiptEntity>
  init {
    this.__db = __db
    // INSERT OR IGNORE skips any receipt whose row conflicts with one already stored, instead of
    // failing the whole batch. The column order in createQuery must match bind indices 1 to 3.
    this.__insertAdapterOfObservationDeliveryReceiptEntity = object :
        EntityInsertAdapter<ObservationDeliveryReceiptEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `observation_delivery_receipts` (`fingerprint`,`namespace`,`acknowledged_at_ms`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: ObservationDeliveryReceiptEntity) {
        statement.bindText(1, entity.fingerprint)
        statement.bindText(2, entity.namespace)
        statement.bindLong(3, entity.acknowledgedAtMs)
      }
    }
  }

  /**
   * The whole list is inserted on one connection inside a single write transaction.
   */
  public override suspend fun insertIgnoringConflicts(receipts: List<ObservationDeliveryReceiptEntity>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfObservationDeliveryReceiptEntity.insert(_connection, receipts)
  }

  /**
   * Returns the subset of the given fingerprints that already have a receipt. For example, input
   * a, b, c with only b stored yields [b]. The output order follows SQLite's row order, not the
   * input order.
   */
  public override suspend fun existingFingerprints(fingerprints: List<String>): List<String> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT fingerprint FROM observation_delivery_receipts WHERE fingerprint IN (")
    val _inputSize: Int = fingerprints.size
    // Writes one comma-separated placeholder per element, so 3 fingerprints give "?,?,?". This
    // keeps the placeholders in step with the bind loop below.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameter indices start at 1.
        var _argIndex: Int = 1
        for (_item: String in fingerprints) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _result: MutableList<String> = mutableListOf()
        // Each successful step is one matching row, and column 0 is the selected fingerprint.
        while (_stmt.step()) {
          val _item_1: String
          _item_1 = _stmt.getText(0)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countForNamespace(namespace: String): Long {
    val _sql: String = "SELECT COUNT(*) FROM observation_delivery_receipts WHERE namespace = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, namespace)
        val _result: Long
        // COUNT(*) yields one row, so the 0L branch only applies if step returns false.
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

  public override suspend fun deleteNamespace(namespace: String): Unit {
    val _sql: String = "DELETE FROM observation_delivery_receipts WHERE namespace = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, namespace)
        // A single step executes the DELETE. How many rows were removed is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty because no type converters are needed by this DAO.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
