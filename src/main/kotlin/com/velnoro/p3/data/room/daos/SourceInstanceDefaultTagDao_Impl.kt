package com.velnoro.p3.data.room.daos

import androidx.room3.EntityInsertAdapter
import androidx.room3.RoomDatabase
import androidx.room3.coroutines.createFlow
import androidx.room3.util.appendPlaceholders
import androidx.room3.util.getColumnIndexOrThrow
import androidx.room3.util.performInTransactionSuspending
import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.Converters
import com.velnoro.p3.data.room.entities.SourceDefaultTagEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SourceInstanceDefaultTagDao_Impl(
  private val __db: RoomDatabase,
) : SourceInstanceDefaultTagDao {
  private val __insertAdapterOfSourceDefaultTagEntity: EntityInsertAdapter<SourceDefaultTagEntity>

  private val __converters: Converters = Converters()
  init {
    this.__insertAdapterOfSourceDefaultTagEntity = object : EntityInsertAdapter<SourceDefaultTagEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `source_default_tags` (`source_id`,`tag_source`,`tag_source_id`,`tag_id_at_source`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SourceDefaultTagEntity) {
        statement.bindLong(1, entity.sourceId)
        val _tmpTagSource: String = __converters.fromSourceEnumToString(entity.tagSource)
        statement.bindText(2, _tmpTagSource)
        statement.bindLong(3, entity.tagSourceId)
        statement.bindText(4, entity.tagIdAtSource)
      }
    }
  }

  public override suspend fun insert(crossRef: SourceDefaultTagEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceDefaultTagEntity.insert(_connection, crossRef)
  }

  public override suspend fun insertAll(crossRefs: List<SourceDefaultTagEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSourceDefaultTagEntity.insert(_connection, crossRefs)
  }

  public override suspend fun replaceDefaultTags(sourceId: Long, crossRefs: List<SourceDefaultTagEntity>): Unit = performInTransactionSuspending(__db) {
    super@SourceInstanceDefaultTagDao_Impl.replaceDefaultTags(sourceId, crossRefs)
  }

  public override suspend fun getDefaultTagIdsForSourceInstance(sourceId: Long): List<SourceDefaultTagEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM source_default_tags
        |        WHERE source_id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfTagSourceId: Int = getColumnIndexOrThrow(_stmt, "tag_source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _result: MutableList<SourceDefaultTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SourceDefaultTagEntity
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTagSource)
          _tmpTagSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpTagSourceId: Long
          _tmpTagSourceId = _stmt.getLong(_columnIndexOfTagSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          _item = SourceDefaultTagEntity(_tmpSourceId,_tmpTagSource,_tmpTagSourceId,_tmpTagIdAtSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeDefaultTagIdsForSourceInstance(sourceId: Long): Flow<List<SourceDefaultTagEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM source_default_tags
        |        WHERE source_id = ?
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("source_default_tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfTagSourceId: Int = getColumnIndexOrThrow(_stmt, "tag_source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _result: MutableList<SourceDefaultTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SourceDefaultTagEntity
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTagSource)
          _tmpTagSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpTagSourceId: Long
          _tmpTagSourceId = _stmt.getLong(_columnIndexOfTagSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          _item = SourceDefaultTagEntity(_tmpSourceId,_tmpTagSource,_tmpTagSourceId,_tmpTagIdAtSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<SourceDefaultTagEntity> {
    val _sql: String = "SELECT * FROM source_default_tags ORDER BY source_id ASC, tag_source_id ASC, tag_id_at_source ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfTagSourceId: Int = getColumnIndexOrThrow(_stmt, "tag_source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _result: MutableList<SourceDefaultTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SourceDefaultTagEntity
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTagSource)
          _tmpTagSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpTagSourceId: Long
          _tmpTagSourceId = _stmt.getLong(_columnIndexOfTagSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          _item = SourceDefaultTagEntity(_tmpSourceId,_tmpTagSource,_tmpTagSourceId,_tmpTagIdAtSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPagedForCollectionBackup(limit: Int, offset: Int): List<SourceDefaultTagEntity> {
    val _sql: String = "SELECT * FROM source_default_tags ORDER BY source_id ASC, tag_source_id ASC, tag_id_at_source ASC LIMIT ? OFFSET ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfTagSourceId: Int = getColumnIndexOrThrow(_stmt, "tag_source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _result: MutableList<SourceDefaultTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SourceDefaultTagEntity
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTagSource)
          _tmpTagSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpTagSourceId: Long
          _tmpTagSourceId = _stmt.getLong(_columnIndexOfTagSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          _item = SourceDefaultTagEntity(_tmpSourceId,_tmpTagSource,_tmpTagSourceId,_tmpTagIdAtSource)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByRowIdsForCollectionBackup(rowIds: List<Long>): List<SourceDefaultTagEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM source_default_tags WHERE rowid IN (")
    val _inputSize: Int = rowIds.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in rowIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "source_id")
        val _columnIndexOfTagSource: Int = getColumnIndexOrThrow(_stmt, "tag_source")
        val _columnIndexOfTagSourceId: Int = getColumnIndexOrThrow(_stmt, "tag_source_id")
        val _columnIndexOfTagIdAtSource: Int = getColumnIndexOrThrow(_stmt, "tag_id_at_source")
        val _result: MutableList<SourceDefaultTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: SourceDefaultTagEntity
          val _tmpSourceId: Long
          _tmpSourceId = _stmt.getLong(_columnIndexOfSourceId)
          val _tmpTagSource: SourceTypeEntity
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfTagSource)
          _tmpTagSource = __converters.fromStringToSourceEnum(_tmp)
          val _tmpTagSourceId: Long
          _tmpTagSourceId = _stmt.getLong(_columnIndexOfTagSourceId)
          val _tmpTagIdAtSource: String
          _tmpTagIdAtSource = _stmt.getText(_columnIndexOfTagIdAtSource)
          _item_1 = SourceDefaultTagEntity(_tmpSourceId,_tmpTagSource,_tmpTagSourceId,_tmpTagIdAtSource)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAll(): Long {
    val _sql: String = "SELECT COUNT(*) FROM source_default_tags"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else  {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllForSourceInstance(sourceId: Long) {
    val _sql: String = """
        |
        |        DELETE FROM source_default_tags
        |        WHERE source_id = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(
    sourceId: Long,
    tagSource: SourceTypeEntity,
    tagSourceId: Long,
    tagIdAtSource: String,
  ) {
    val _sql: String = """
        |
        |        DELETE FROM source_default_tags
        |        WHERE source_id = ?
        |          AND tag_source = ?
        |          AND tag_source_id = ?
        |          AND tag_id_at_source = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 2
        val _tmp: String = __converters.fromSourceEnumToString(tagSource)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 3
        _stmt.bindLong(_argIndex, tagSourceId)
        _argIndex = 4
        _stmt.bindText(_argIndex, tagIdAtSource)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredColumnConverters(): List<KClass<*>> = emptyList()

    public fun getRequiredDaoReturnTypeConverters(): List<KClass<*>> = emptyList()
  }
}
