/*
 * Binds an optional parent folder id and the tag's source key to five placeholders of the given
 * update, steps it once and returns the changed-row count, closing the statement in finally.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Runs the update statement behind [TagDao_Impl]'s updateParentFolderId and
 * returns the number of changed rows.
 */
internal suspend fun executeUpdateParentFolderId(
    dao: TagDao_Impl,
    connection: SQLiteConnection,
    sql: String,
    parentFolderIdAtSource: String?,
    source: SourceTypeEntity,
    sourceId: Long,
    idAtSource: String,
): Int {
    val statement = connection.prepare(sql)
    return try {
        // A null folder id binds SQL NULL instead of text.
        if (parentFolderIdAtSource == null) {
            statement.bindNull(1)
        } else {
            statement.bindText(1, parentFolderIdAtSource)
        }
        statement.bindText(2, dao.__converters.fromSourceEnumToString(source))
        statement.bindLong(3, sourceId)
        statement.bindText(4, idAtSource)
        // Parameter five repeats parameter one, null included, so both placeholders always get the
        // same value.
        if (parentFolderIdAtSource == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, parentFolderIdAtSource)
        }
        statement.step()
        getTotalChangedRows(connection)
    } finally {
        statement.close()
    }
}
