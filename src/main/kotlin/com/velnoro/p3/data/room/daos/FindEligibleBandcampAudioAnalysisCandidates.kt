/*
 * Binds five parameters in a fixed order (entity type, streaming URL key, source type, then
 * sourceId twice) and reads eight columns per row by position into
 * BandcampAudioAnalysisCandidateRow objects. The two BPM columns and the two key columns may be
 * NULL and map to null, while the other columns are read without a null check. The statement is
 * closed in finally, whether the read succeeds or throws.
 */
package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.SourceTypeEntity

internal suspend fun SourceTrackDao_Impl.findEligibleBandcampAudioAnalysisCandidates(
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

        // Slot 1 holds the entity type, converted to its text form.
        _stmt.bindText(
            index = _argIndex,
            value = __converters.fromMetadataEntityTypeToString(entityType),
        )
        _argIndex += 1
        // Slot 2 holds the streaming URL key as given.
        _stmt.bindText(index = _argIndex, value = streamingUrlKey)
        _argIndex += 1
        // Slot 3 holds the source type as text.
        _stmt.bindText(
            index = _argIndex,
            value = __converters.fromSourceEnumToString(sourceType),
        )
        _argIndex += 1

        // Slot 4 holds sourceId, or SQL NULL when it is null.
        if (sourceId == null) {
            _stmt.bindNull(index = _argIndex)
        } else {
            _stmt.bindLong(index = _argIndex, value = sourceId)
        }

        _argIndex += 1

        // Slot 5 gets the same sourceId value again, so a null sourceId gives NULL in both slot 4
        // and slot 5.
        if (sourceId == null) {
            _stmt.bindNull(index = _argIndex)
        } else {
            _stmt.bindLong(index = _argIndex, value = sourceId)
        }

        // Column positions are fixed, so the query's select list must keep these eight columns in
        // this order, from 0 to 7.
        val _cursorIndexOfParentTrackId: Int = 0
        val _cursorIndexOfParentBpm: Int = 1
        val _cursorIndexOfParentKey: Int = 2
        val _cursorIndexOfSourceTrackId: Int = 3
        val _cursorIndexOfIdAtSource: Int = 4
        val _cursorIndexOfSourceBpm: Int = 5
        val _cursorIndexOfSourceKey: Int = 6
        val _cursorIndexOfAudioUrl: Int = 7

        return buildList {
            // Each step moves to the next result row, and the loop ends when step returns false,
            // which gives an empty list when nothing matches.
            while (_stmt.step()) {
                add(
                    BandcampAudioAnalysisCandidateRow(
                        parentTrackId = _stmt.getLong(
                            index = _cursorIndexOfParentTrackId
                        ),
                        parentBpm = if (_stmt.isNull(
                                index = _cursorIndexOfParentBpm,
                            )
                        ) {
                            // A NULL parent BPM becomes null rather than a number.
                            null
                        } else {
                            // The BPM is read as a Double and narrowed to Float.
                            _stmt.getDouble(index = _cursorIndexOfParentBpm).toFloat()
                        },
                        parentKey = if (_stmt.isNull(
                                index = _cursorIndexOfParentKey,
                            )
                        ) {
                            null
                        } else {
                            _stmt.getText(index = _cursorIndexOfParentKey)
                        },
                        sourceTrackId = _stmt.getLong(index = _cursorIndexOfSourceTrackId),
                        idAtSource = _stmt.getText(index = _cursorIndexOfIdAtSource),
                        sourceBpm = if (_stmt.isNull(
                                index = _cursorIndexOfSourceBpm,
                            )
                        ) {
                            null
                        } else {
                            // The source BPM is narrowed to Float the same way.
                            _stmt.getDouble(index = _cursorIndexOfSourceBpm).toFloat()
                        },
                        sourceKey = if (_stmt.isNull(
                                index = _cursorIndexOfSourceKey,
                            )
                        ) {
                            null
                        } else {
                            _stmt.getText(index = _cursorIndexOfSourceKey)
                        },
                        audioUrl = _stmt.getText(
                            index = _cursorIndexOfAudioUrl
                        ),
                    )
                )
            }
        }
    } finally {
        // This runs on every path out of try, including after an exception.
        _stmt.close()
    }
}
