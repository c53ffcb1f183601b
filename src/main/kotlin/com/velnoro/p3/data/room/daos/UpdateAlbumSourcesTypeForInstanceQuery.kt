/*
 * Executes a caller-supplied statement once, binding newType as text from
 * __converters.fromSourceEnumToString to the first placeholder and id to the second. The statement
 * is closed even when binding or stepping throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun SourceInstanceDao_Impl.updateAlbumSourcesTypeForInstanceQuery(
  _sql: String,
  newType: SourceTypeEntity,
  id: Long,
  _connection: SQLiteConnection,
) {
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __converters.fromSourceEnumToString(newType)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
}
