/*
 * Executes a write statement for LibraryFolderDao_Impl on a given connection and returns the count
 * of rows it changed. A timestamp, a source type and a source id are bound first, followed by one
 * text parameter for each id in keepIds. The SQL must declare its placeholders in exactly that
 * order, with as many trailing ones as keepIds has entries.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import kotlin.time.Instant

    internal class MarkInactiveExceptBlock(
        private val sql: String,
        private val dao: LibraryFolderDao_Impl,
        private val now: Instant,
        private val sourceType: SourceTypeEntity,
        private val sourceId: Long,
        private val keepIds: List<String>
    ) {
        suspend operator fun invoke(_connection: SQLiteConnection): Int {
            val _stmt: SQLiteStatement = _connection.prepare(sql)
            try {
                // SQLite parameter indexes start at 1.
                var _argIndex: Int = 1
                val _tmpTimeMs: Long? = dao.__converters.instantToLong(now)
                // When the converter gives null for the instant, the first parameter is bound as
                // SQL NULL.
                if (_tmpTimeMs == null) {
                    _stmt.bindNull(_argIndex)
                } else {
                    _stmt.bindLong(_argIndex, _tmpTimeMs)
                }
                _argIndex++
                val _tmp: String = dao.__converters.fromSourceEnumToString(sourceType)
                _stmt.bindText(_argIndex, _tmp)
                _argIndex++
                _stmt.bindLong(_argIndex, sourceId)
                _argIndex++
                for (_item: String in keepIds) {
                    _stmt.bindText(_argIndex, _item)
                    _argIndex++
                }
                _stmt.step()
                // The change count is read immediately after step on the same connection, before
                // the statement is closed.
                return getTotalChangedRows(_connection).toInt()
            } finally {
                _stmt.close()
            }
        }
    }
