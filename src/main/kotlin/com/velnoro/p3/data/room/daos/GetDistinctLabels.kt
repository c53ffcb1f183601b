/*
 * Lists each distinct non-null track label, sorted by label, using a read-only query whose rows
 * are read as text from column 0.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

public suspend fun TrackDao_Impl.getDistinctLabels(): List<String> {
    // Unlike the comments query, this one does not exclude empty-string labels, so an empty label
    // sorts first in the result.
    val _sql: String = "SELECT DISTINCT label FROM track WHERE label IS NOT NULL ORDER BY label"
    return performSuspending(db = __db, isReadOnly = true, inTransaction = false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(index = 0)
          _result.add(element = _item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
