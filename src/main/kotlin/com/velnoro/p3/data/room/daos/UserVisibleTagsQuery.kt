package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

import com.velnoro.p3.data.room.entities.SourceTypeEntity

/* Returns true when the first column of the first result row is non-zero; false when it is zero or no row is returned. */
internal class UserVisibleTagsQuery(
    private val sql: String,
    private val dao: TagDao_Impl,
    private val source: SourceTypeEntity,
    private val sourceId: Long
) : suspend (SQLiteConnection) -> Boolean {
    override suspend operator fun invoke(connection: SQLiteConnection): Boolean {
        val stmt = connection.prepare(sql)
        try {
            var _argindex = 1
            // Position 1 takes the source as converted text and position 2 takes sourceId. The sql
            // placeholders must follow this order.
            stmt.bindText(_argindex,dao.__converters.fromSourceEnumToString(source))
            _argindex = 2
            stmt.bindLong(_argindex, sourceId)

            val _result: Boolean
            // Only the first row is read, and any others are ignored.
            val _stmtResult = stmt.step()
            _result = if (_stmtResult) {
                // Any non-zero value counts as true, for example 1 or 5.
                val _value= stmt.getLong(0).toInt()
                _value != 0
            } else {
                false
            }
            return _result
        } finally {
            stmt.close()
        }
    }

}
