/*
 * Runs a caller-supplied query and turns every result row into a BandcampCopyUrlRow. Each source
 * id is bound to its own positional parameter, and columns are read by fixed position, so the
 * select list must follow the constructor's order.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection

internal suspend fun selectBandcampCopyUrls(
	connection: SQLiteConnection,
	sql: String,
	sourceIds: List<Long>,
): List<BandcampCopyUrlRow> {
	val statement = connection.prepare(sql)
	try {
		// Parameters are 1-based: ids [7, 9] bind to positions 1 and 2, so the SQL needs one
		// placeholder per id.
		var idx = 1
		for (sourceId in sourceIds) {
			statement.bindLong(idx, sourceId)
			idx++
		}
		val _result = mutableListOf<BandcampCopyUrlRow>()
		while (statement.step()) {
			val _tmp: BandcampCopyUrlRow
			val _tmpSourceId: Long
			_tmpSourceId = statement.getLong(0)
			val _tmpEnrichmentId: Long
			_tmpEnrichmentId = statement.getLong(1)
			val _tmpTrackUrl: String
			_tmpTrackUrl = statement.getText(2)
			val _tmpAlbumEnrichmentId: Long
			_tmpAlbumEnrichmentId = statement.getLong(3)
			val _tmpAlbumPageUrl: String
			_tmpAlbumPageUrl = statement.getText(4)
			_tmp = BandcampCopyUrlRow(_tmpSourceId,_tmpEnrichmentId,_tmpTrackUrl,_tmpAlbumEnrichmentId,_tmpAlbumPageUrl)
			_result.add(_tmp)
		}
		return _result
	} finally {
		// Closing in finally releases the statement even if binding or reading throws.
		statement.close()
	}
}
