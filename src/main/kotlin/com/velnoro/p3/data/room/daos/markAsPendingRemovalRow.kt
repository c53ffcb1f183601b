/*
 * Executes one prepared statement with four key values bound in placeholder order. Whatever `step`
 * reports is ignored. The statement is prepared fresh for each call and closed in `finally`, so it
 * is released even when binding throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Statement body for [SourceTrackTagDao.markAsPendingRemoval]. Binds the
 * row's key columns and executes the statement once.
 */
internal suspend fun SourceTrackTagDao_Impl.markAsPendingRemovalRow(
    connection: SQLiteConnection,
    sql: String,
    sourceTrackId: Long,
    tagSource: SourceTypeEntity,
    sourceId: Long,
    tagIdAtSource: String,
) {
    val _stmt = connection.prepare(sql)
    try {
        var _argIndex = 1
        _stmt.bindLong(_argIndex, sourceTrackId)
        _argIndex = 2
        // The enum is bound as its converter string, so the text must match the form the rows were
        // written with.
        _stmt.bindText(_argIndex, __converters.fromSourceEnumToString(tagSource))
        _argIndex = 3
        _stmt.bindLong(_argIndex, sourceId)
        _argIndex = 4
        _stmt.bindText(_argIndex, tagIdAtSource)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
