/*
 * Binds a flag and the tag's source key to five placeholders of the given update, steps it once
 * and returns changed rows, always closing the statement.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Runs the update statement behind [TagDao_Impl]'s updateHasOrder and returns
 * the number of changed rows.
 */
internal suspend fun executeUpdateHasOrder(
    dao: TagDao_Impl,
    connection: SQLiteConnection,
    sql: String,
    hasOrder: Boolean,
    source: SourceTypeEntity,
    sourceId: Long,
    idAtSource: String,
): Int {
    val statement = connection.prepare(sql)
    return try {
        // SQLite has no boolean type, so true binds 1 and false binds 0.
        statement.bindLong(1, if (hasOrder) 1L else 0L)
        statement.bindText(2, dao.__converters.fromSourceEnumToString(source))
        statement.bindLong(3, sourceId)
        statement.bindText(4, idAtSource)
        // Parameter five takes the same 1 or 0 as parameter one.
        statement.bindLong(5, if (hasOrder) 1L else 0L)
        statement.step()
        getTotalChangedRows(connection)
    } finally {
        statement.close()
    }
}
