/*
 * Binds an optional group id and the tag's source key to the four placeholders of the given
 * update, runs it once and returns the changed-row count, closing the statement even when binding
 * or stepping throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Runs the update statement behind [TagDao_Impl]'s setLinkGroupId and returns
 * the number of changed rows.
 */
internal suspend fun executeSetLinkGroupId(
    dao: TagDao_Impl,
    connection: SQLiteConnection,
    sql: String,
    groupId: Long?,
    source: SourceTypeEntity,
    sourceId: Long,
    idAtSource: String,
): Int {
    val statement = connection.prepare(sql)
    return try {
        // A null groupId binds SQL NULL, clearing the group.
        if (groupId == null) statement.bindNull(1) else statement.bindLong(1, groupId)
        statement.bindText(2, dao.__converters.fromSourceEnumToString(source))
        statement.bindLong(3, sourceId)
        statement.bindText(4, idAtSource)
        statement.step()
        getTotalChangedRows(connection)
    } finally {
        statement.close()
    }
}
