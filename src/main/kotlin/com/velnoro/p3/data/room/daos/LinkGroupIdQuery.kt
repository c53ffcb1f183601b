/*
 * Looks up one nullable Long keyed by a source enum, a numeric source id and a text id. invoke
 * prepares the SQL on the caller's connection, binds the enum as text through the DAO's converter
 * at position 1, steps at most once and closes the statement in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

import com.velnoro.p3.data.room.entities.SourceTypeEntity

/* Returns the first column of the first result row, or null when it is NULL or no row is returned. */
internal class LinkGroupIdQuery(
    private val sql: String,
    private val dao: TagDao_Impl,
    private val source: SourceTypeEntity,
    private val sourceId: Long,
    private val idAtSource: String
) : suspend (SQLiteConnection) -> Long? {
    override suspend operator fun invoke(connection: SQLiteConnection): Long? {
        val stmt = connection.prepare(sql)
        try {
            var _argindex = 1
            stmt.bindText(_argindex, dao.__converters.fromSourceEnumToString(source))
            _argindex = 2
            stmt.bindLong(_argindex, sourceId)
            _argindex = 3
            stmt.bindText(_argindex, idAtSource)

            val _result: Long?
            val _stmtResult = stmt.step()
            _result = if (_stmtResult) {
                // isNull is checked first because getLong on NULL gives 0, which could not be told
                // apart from a stored 0.
                if (stmt.isNull(0)) {
                    null
                } else {
                    stmt.getLong(0)
                }
            } else {
                null
            }
            return _result
        } finally {
            stmt.close()
        }
    }

}
