/*
 * Stores one client instance id in the observation_client_state table, keyed by singleton_id.
 * insertIfAbsent writes a row with INSERT OR IGNORE, and getClientInstanceId reads the row whose
 * singleton_id is 1. getOrCreateClientInstanceId runs the interface's default body inside one
 * transaction on the shared __db.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.ObservationClientStateEntity
import kotlin.reflect.KClass

@Suppress(names = ["DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "UNUSED_VARIABLE", "RedundantVisibilityModifier"])
public class ObservationClientStateDao_Impl(
  __db: RoomDatabase,
) : ObservationClientStateDao {
  internal val __db: RoomDatabase

  internal val __converters: Converters = Converters()

  /**
   * With INSERT OR IGNORE, an insert that hits a constraint conflict is skipped rather than
   * failing or replacing the stored row. singletonId is bound as a Long at index 1 and
   * clientInstanceId at index 2.
   */
  private val __insertAdapterOfObservationClientStateEntity: EntityInsertAdapter<ObservationClientStateEntity> = object : EntityInsertAdapter<ObservationClientStateEntity>() {
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `observation_client_state` (`singleton_id`,`client_instance_id`) VALUES (?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: ObservationClientStateEntity) {
      statement.bindLong(1, entity.singletonId.toLong())
      statement.bindText(2, entity.clientInstanceId)
    }
  }

  init {
    this.__db = __db
  }

  /**
   * Runs on a writer connection inside a transaction and returns whatever insertAndReturnId
   * reports.
   */
  public override suspend fun insertIfAbsent(state: ObservationClientStateEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfObservationClientStateEntity.insertAndReturnId(_connection, state)
    _result
  }

  /**
   * Returns null both when no row has singleton_id 1 and when that row's client_instance_id is
   * NULL, so callers cannot tell the two cases apart.
   */
  public override suspend fun getClientInstanceId(): String? {
    val _sql: String = "SELECT client_instance_id FROM observation_client_state WHERE singleton_id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _result: String?
        if (_stmt.step()) {
          _result = if (_stmt.isNull(0)) null else _stmt.getText(0)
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
   * The body lives in the interface. Running it through super inside one transaction makes all of
   * its statements commit or roll back as one unit.
   */
  public override suspend fun getOrCreateClientInstanceId(candidate: String): String = performInTransactionSuspending(__db) {
    super@ObservationClientStateDao_Impl.getOrCreateClientInstanceId(candidate)
  }

  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
