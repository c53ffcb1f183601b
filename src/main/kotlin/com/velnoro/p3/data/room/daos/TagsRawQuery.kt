/*
 * Runs a caller-built RoomRawQuery on a supplied connection and maps every result row to a
 * TagEntity through the DAO's entity converter. The sql string is prepared here, but argument
 * binding comes from the RoomRawQuery, so both must agree on placeholders; the statement is closed
 * even on failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.RoomRawQuery
import androidx.sqlite.SQLiteConnection

import com.velnoro.p3.data.room.entities.TagEntity

internal class TagsRawQuery(
    private val sql: String,
    private val query: RoomRawQuery,
    private val dao: TagDao_Impl
) : suspend (SQLiteConnection) -> List<TagEntity> {
    override suspend operator fun invoke(connection: SQLiteConnection): List<TagEntity> {
        val stmt = connection.prepare(sql)
        try {
            // Let the raw query bind its own arguments
            query.getBindingFunction().invoke(stmt)

            val _result: MutableList<TagEntity> = mutableListOf<TagEntity>()
            while (stmt.step()) {
                val _item: TagEntity
                _item = this@TagsRawQuery.dao.__entityStatementConverter_comVelnoroP3DataRoomEntitiesTagEntity(stmt)
                _result.add(_item)
            }
            return _result
        } finally {
            stmt.close()
        }
    }
}
