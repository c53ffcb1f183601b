/*
 * Runs a query whose parameters are the source types, converted to text in list order, followed by
 * idAtSource, and turns each result row into a CatalogIdentityCandidateRow.
 */
package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.entities.SourceTypeEntity

private suspend fun SourceTrackDao_Impl.findCatalogIdentityCandidates(
    _connection: androidx.sqlite.SQLiteConnection,
    sql: String,
    sourceTypes: List<SourceTypeEntity>,
    _argSourceTypesSize: Int,
    idAtSource: String,
): List<CatalogIdentityCandidateRow> {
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

        // idAtSource goes right after the source-type slots, so _argSourceTypesSize must equal
        // sourceTypes.size; for example, two source types fill slots 1 and 2 and idAtSource takes
        // slot 3.
        _stmt.bindText(index = 1 + _argSourceTypesSize, value = idAtSource)

        val _cursorIndexOfParentId: Int = 0
        val _cursorIndexOfEmpty: Int = 1

        return buildList {
            while (_stmt.step()) {
                add(
                    CatalogIdentityCandidateRow(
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
