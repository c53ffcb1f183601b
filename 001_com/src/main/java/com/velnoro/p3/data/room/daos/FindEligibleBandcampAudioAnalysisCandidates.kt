package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTypeEntity

private suspend fun SourceTrackDao_Impl.findEligibleBandcampAudioAnalysisCandidates(
    _connection: androidx.sqlite.SQLiteConnection,
    sql: String,
    entityType: MetadataEntityType,
    streamingUrlKey: String,
    sourceType: SourceTypeEntity,
    sourceId: Long?,
): List<BandcampAudioAnalysisCandidateRow> {
    val _stmt = _connection.prepare(sql)

    try {
        var _argIndex = 1

        // Placeholders are bound in a fixed order: entity type, streaming URL key, source type,
        // then sourceId twice.
        _stmt.bindText(
            index = _argIndex,
            value = __converters.fromMetadataEntityTypeToString(entityType),
        )
        _argIndex += 1
        _stmt.bindText(index = _argIndex, value = streamingUrlKey)
        _argIndex += 1
        _stmt.bindText(
            index = _argIndex,
            value = __converters.fromSourceEnumToString(sourceType),
        )
        _argIndex += 1

        // sourceId fills two placeholders with the same value. Null binds SQL NULL to both rather
        // than skipping them.
        if (sourceId == null) {
            _stmt.bindNull(index = _argIndex)
        } else {
            _stmt.bindLong(index = _argIndex, value = sourceId)
        }

        _argIndex += 1

        if (sourceId == null) {
            _stmt.bindNull(index = _argIndex)
        } else {
            _stmt.bindLong(index = _argIndex, value = sourceId)
        }

        // These indexes must match the select list order, columns 0 through 7.
        val _cursorIndexOfSourceReloadTrackId: Int = 0
        val _cursorIndexOfSourcePlayCount: Int = 1
        val _cursorIndexOfSourceLastPlayed: Int = 2
        val _cursorIndexOfSourceTypeId: Int = 3
        val _cursorIndexOfIdAtSource: Int = 4
        val _cursorIndexOfZipFileTrackIndex: Int = 5
        val _cursorIndexOfMetadataLookupKey: Int = 6
        val _cursorIndexOfImportedRelativePath: Int = 7

        // No matching rows gives an empty list.
        return buildList {
            while (_stmt.step()) {
                add(
                    BandcampAudioAnalysisCandidateRow(
                        sourceReloadTrackId = _stmt.getLong(
                            index = _cursorIndexOfSourceReloadTrackId
                        ),
                        sourcePlayCount = if (_stmt.isNull(
                                index = _cursorIndexOfSourcePlayCount,
                            )
                        ) {
                            null
                        } else {
                            // The play count is read as a Double and narrowed to Float. Whole
                            // values above 16777216 can lose precision; 16777217 becomes 16777216.
                            _stmt.getDouble(index = _cursorIndexOfSourcePlayCount).toFloat()
                        },
                        sourceLastPlayed = if (_stmt.isNull(
                                index = _cursorIndexOfSourceLastPlayed,
                            )
                        ) {
                            null
                        } else {
                            _stmt.getText(index = _cursorIndexOfSourceLastPlayed)
                        },
                        sourceTypeId = _stmt.getLong(index = _cursorIndexOfSourceTypeId),
                        idAtSource = _stmt.getText(index = _cursorIndexOfIdAtSource),
                        zipFileTrackIndex = if (_stmt.isNull(
                                index = _cursorIndexOfZipFileTrackIndex,
                            )
                        ) {
                            null
                        } else {
                            // The zip track index is narrowed to Float the same way as the play
                            // count.
                            _stmt.getDouble(index = _cursorIndexOfZipFileTrackIndex).toFloat()
                        },
                        metadataLookupKey = if (_stmt.isNull(
                                index = _cursorIndexOfMetadataLookupKey,
                            )
                        ) {
                            null
                        } else {
                            _stmt.getText(index = _cursorIndexOfMetadataLookupKey)
                        },
                        importedRelativePath = _stmt.getText(
                            index = _cursorIndexOfImportedRelativePath
                        ),
                    )
                )
            }
        }
    } finally {
        // Closed in finally so an exception during binding or stepping still releases the
        // statement.
        _stmt.close()
    }
}
