/*
 * Binds the given SQL's placeholders from a source id, a tag pair and the busy id list, steps once
 * and returns whether the first row's first column is nonzero; no row returns false.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

internal suspend fun isListBusyBlock(
    connection: SQLiteConnection,
    sql: String,
    sourceId: Long,
    busy: List<Long>,
    inputSize: Int,
    tagSource: String,
    tagIdAtSource: String,
): Boolean {
    connection.prepare(sql).use { stmt ->
        var idx = 1
        // A value that is neither Long nor String is left unbound but still uses up a slot.
        fun param(v: Any) {
            when (v) {
                is Long -> stmt.bindLong(idx, v)
                is String -> stmt.bindText(idx, v)
            }
            idx++
        }
        // Positions after each id list are derived from inputSize.
        param(sourceId)
        busy.forEach { param(it) }
        idx = 2 + inputSize
        param(tagSource); param(tagSource); param(sourceId); param(tagIdAtSource)
        busy.forEach { param(it) }
        // With inputSize 3 the groups start at slots 1, 5, 12, 15 and 26, so busy must fill
        // exactly inputSize slots each time.
        idx = 6 + inputSize + inputSize
        busy.forEach { param(it) }
        idx = 6 + inputSize + inputSize + inputSize
        param(tagSource); param(tagSource); param(sourceId); param(tagIdAtSource)
        param(tagSource); param(tagSource); param(sourceId); param(tagIdAtSource)
        busy.forEach { param(it) }
        idx = 14 + inputSize + inputSize + inputSize + inputSize
        param(tagSource); param(tagSource); param(sourceId); param(tagIdAtSource)
        busy.forEach { param(it) }

        return if (stmt.step()) stmt.getLong(0).toInt() != 0 else false
    }
}
