package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

import com.velnoro.p3.data.room.entities.SourceTypeEntity

/* Returns true when the first column of the first result row is non-zero; false when it is zero or no row is returned. */
internal class LegacyVisibleTagsQuery(
    private val sql: String,
    private val dao: TagDao_Impl,
    private val source: SourceTypeEntity,
    private val sourceId: Long
) : suspend (SQLiteConnection) -> Boolean {
    override suspend operator fun invoke(connection: SQLiteConnection): Boolean {
        val stmt = connection.prepare(sql)
        try {
            var _argIndex = 1
            // Position 1 takes the source as converted text and position 2 takes sourceId. The sql
            // placeholders must follow this order.
            stmt.bindText(_argIndex, dao.__converters.fromSourceEnumToString(source))
            _argIndex = 2
            stmt.bindLong(_argIndex, sourceId)

            val _result: Boolean
            // Only one step is taken, so any rows after the first are ignored.
            val _stmtResult = stmt.step()
            _result = if (_stmtResult) {
                // A first column of 3 gives true, and 0 gives false.
                stmt.getLong(0).toInt() != 0
            } else {
                false
            }
            return _result
        } finally {
            stmt.close()
        }
    }
}
