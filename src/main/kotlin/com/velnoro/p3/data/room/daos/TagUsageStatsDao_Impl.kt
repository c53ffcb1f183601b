/*
 * Reads and writes rows of the tag_usage_stats table, each keyed by tag source, source id and the
 * tag's id at that source. The constructor builds one upsert adapter from an insert statement and
 * an update statement. upsert runs that adapter in a write transaction, and getStats looks up one
 * row by the same three key values. Both paths turn the SourceTypeEntity key into text and back
 * through one shared Converters instance.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.EntityDeleteOrUpdateAdapter
import androidx.room3.EntityInsertAdapter
import androidx.room3.EntityUpsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagUsageStatsEntity

import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "LocalVariableName"])
public class TagUsageStatsDao_Impl(
  __db: RoomDatabase,
) : TagUsageStatsDao {
  private val __db: RoomDatabase

  /**
   * Runs the INSERT first. If the insert fails on a uniqueness conflict, it runs the UPDATE with
   * the same entity, so one call both creates and refreshes a row.
   */
  private val __upsertAdapterOfTagUsageStatsEntity: EntityUpsertAdapter<TagUsageStatsEntity>

  init {
    this.__db = __db
    this.__upsertAdapterOfTagUsageStatsEntity = EntityUpsertAdapter<TagUsageStatsEntity>(object :
        EntityInsertAdapter<TagUsageStatsEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `tag_usage_stats` (`tag_source`,`source_id`,`tag_id_at_source`,`use_count`,`last_used_at`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TagUsageStatsEntity) {
        // Bind indexes must follow the placeholder order in createQuery: 1 is tag_source and 5 is
        // last_used_at.
        statement.bindText(1, __converters.fromSourceEnumToString(entity.tagSource))
        statement.bindLong(2, entity.sourceId)
        statement.bindText(3, entity.tagIdAtSource)
        statement.bindLong(4, entity.useCount.toLong())
        statement.bindLong(5, entity.lastUsedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<TagUsageStatsEntity>() {
      protected override fun createQuery(): String = "UPDATE `tag_usage_stats` SET `tag_source` = ?,`source_id` = ?,`tag_id_at_source` = ?,`use_count` = ?,`last_used_at` = ? WHERE `tag_source` = ? AND `source_id` = ? AND `tag_id_at_source` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TagUsageStatsEntity) {
        statement.bindText(1, __converters.fromSourceEnumToString(entity.tagSource))
        statement.bindLong(2, entity.sourceId)
        statement.bindText(3, entity.tagIdAtSource)
        statement.bindLong(4, entity.useCount.toLong())
        statement.bindLong(5, entity.lastUsedAt)
        // Indexes 6 to 8 bind the WHERE key from the same entity. The row that shares the entity's
        // key then gets all five of its columns overwritten with the entity's values.
        statement.bindText(6, __converters.fromSourceEnumToString(entity.tagSource))
        statement.bindLong(7, entity.sourceId)
        statement.bindText(8, entity.tagIdAtSource)
      }
    })
  }

  /**
   * Declared after init, but the adapters read it only inside bind, which runs after construction
   * has finished, so it is set by then.
   */
  private val __converters: Converters = Converters()

  public override suspend fun upsert(stats: TagUsageStatsEntity): Unit {
    // The arguments are read-only false and in-transaction true, so the insert and any fallback
    // update run inside one write transaction.
    performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfTagUsageStatsEntity.upsert(_connection, stats)
    }
  }

  public override suspend fun getStats(
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
  ): TagUsageStatsEntity? {
    val _sql: String =
        "SELECT * FROM tag_usage_stats WHERE tag_source = ? AND source_id = ? AND tag_id_at_source = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, __converters.fromSourceEnumToString(tagSource))
        _stmt.bindLong(2, sourceId)
        _stmt.bindText(3, tagIdAtSource)
        // Columns are looked up by name because SELECT * fixes no column order; a missing column
        // throws here.
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _columnIndexOfUseCount: Int = getColumnIndexOrThrow(_stmt, "use_count")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "last_used_at")
        // Only the first row is read; if the query returns no row, the result is null.
        val _result: TagUsageStatsEntity?
        if (_stmt.step()) {
          val _tmpTagSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTagSource)
          _tmpTagSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          val _tmpUseCount: Int
          // use_count is read as a Long and cut to Int with toInt, the reverse of the widening in
          // bind.
          _tmpUseCount = _stmt.getLong(_columnIndexOfUseCount).toInt()
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          _result =
              TagUsageStatsEntity(_tmpTagSource, _tmpSourceId, _tmpTagIdAtSource, _tmpUseCount, _tmpLastUsedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Runs on every exit, including a throw while binding or reading, so the prepared
        // statement is closed each time.
        _stmt.close()
      }
    }
  }

  /**
   * Both lists are empty, so this DAO declares no extra column or return-type converter classes.
   */
  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
