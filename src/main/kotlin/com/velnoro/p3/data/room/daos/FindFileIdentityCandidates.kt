/*
 * Binds the source types as text and then each path variant, and maps each result row's parent
 * track id and column 1 text into a FilePathIdentityCandidateRow.
 */
package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.entities.SourceTypeEntity

private suspend fun SourceTrackDao_Impl.findFileIdentityCandidates(
    _connection: androidx.sqlite.SQLiteConnection,
    sql: String,
    sourceTypes: List<SourceTypeEntity>,
    _argSourceTypesSize: Int,
    pathVariants: List<String>,
): List<FilePathIdentityCandidateRow> {
    val _stmt = _connection.prepare(sql)

    try {
        var _argIndex = 1

        for (sourceType in sourceTypes) {
            _stmt.bindText(
                index = _argIndex,
                value = __converters.fromSourceEnumToString(sourceType),
            )
            _argIndex += 1
        }

        // Path variants start right after the source-type slots; for example, with three source
        // types the variants take slots 4, 5 and onward in list order.
        _argIndex = 1 + _argSourceTypesSize

        // An empty pathVariants list binds nothing here.
        for (item in pathVariants) {
            _stmt.bindText(index = _argIndex, value = item)
            _argIndex += 1
        }

        val _cursorIndexOfParentId: Int = 0
        val _cursorIndexOfEmpty: Int = 1

        return buildList {
            while (_stmt.step()) {
                add(
                    FilePathIdentityCandidateRow(
                        parentTrackId = _stmt.getLong(index = _cursorIndexOfParentId),
                        idAtSource = _stmt.getText(index = _cursorIndexOfEmpty),
                    )
                )
            }
        }
    } finally {
        _stmt.close()
    }
}
