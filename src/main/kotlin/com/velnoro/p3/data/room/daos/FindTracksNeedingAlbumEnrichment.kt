/*
 * Binds sourceId as the only parameter and turns each row's two text columns into a
 * SourceTrackAlbumMapping, closing the statement afterward.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

private suspend fun SQLiteConnection.findTracksNeedingAlbumEnrichment(
    sql: String,
    sourceId: Long,
): List<SourceTrackAlbumMapping> {
    val statement = prepare(sql)

    try {
        statement.bindLong(1, sourceId)

        val idAtSourceIndex = 0
        // Column 1 is read as albumIdAtSource, and both columns are read as non-null text.
        val metadataLookupKeyIndex = 1

        return buildList {
            while (statement.step()) {
                add(
                    SourceTrackAlbumMapping(
                        idAtSource = statement.getText(idAtSourceIndex),
                        albumIdAtSource = statement.getText(metadataLookupKeyIndex),
                    )
                )
            }
        }
    } finally {
        statement.close()
    }
}
