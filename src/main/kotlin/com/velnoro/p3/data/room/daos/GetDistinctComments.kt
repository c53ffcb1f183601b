/*
 * Lists each distinct non-empty track comment in ascending order, reading column 0 of each row as
 * text and closing the statement afterwards.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.performSuspending
import androidx.sqlite.SQLiteStatement

public suspend fun TrackDao_Impl.getDistinctComments(): List<String> {
    // NULL and empty-string comments are filtered in SQL, so getText never meets a NULL here;
    // comments made only of whitespace still pass.
    val _sql: String = """
        |
        |        SELECT DISTINCT comments FROM track 
        |        WHERE comments IS NOT NULL AND comments != '' 
        |        ORDER BY comments ASC
        |    
        """.trimMargin()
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
