/*
 * As an extension on MergeSuggestionDao_Impl it can reach the dao's converters. The status enum is
 * turned into text and bound first, followed by updatedAt and id, and then the statement runs
 * once.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.velnoro.p3.data.room.entities.MergeSuggestionStatus

internal suspend fun MergeSuggestionDao_Impl.updateStatus(
    connection: SQLiteConnection,
    sql: String,
    status: MergeSuggestionStatus,
    updatedAt: Long,
    id: Long
) {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        var _argIndex: Int = 1
        // This is the converter pair that observePendingSuggestions uses in reverse, so the text
        // written here reads back as the same status.
        val _tmp: String = __converters.fromMergeSuggestionStatusToString(status)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, updatedAt)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
