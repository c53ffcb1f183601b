/*
 * Reads exactly one row of eight integer presence flags from a query with no bound arguments. It
 * returns them as a TrackAttributePresenceRow, turning each flag into a Boolean where any nonzero
 * value means true.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

internal fun readTrackAttributePresence(
    connection: SQLiteConnection,
    sql: String
): TrackAttributePresenceRow {
    val _stmt: SQLiteStatement = connection.prepare(sql)
    try {
        // Columns are taken by position 0 to 7, so the SELECT must list the eight presence values
        // in this order to match the constructor below.
        val _columnIndexOfSpotifyPresent: Int = 0
        val _columnIndexOfAppleMusicPresent: Int = 1
        val _columnIndexOfTidalPresent: Int = 2
        val _columnIndexOfYoutubeMusicPresent: Int = 3
        val _columnIndexOfPlexServerPresent: Int = 4
        val _columnIndexOfLocalLibraryPresent: Int = 5
        val _columnIndexOfBeatportPresent: Int = 6
        val _columnIndexOfBridgePresent: Int = 7
        val _result: TrackAttributePresenceRow
        // Only the first row is read; any further rows are ignored.
        if (_stmt.step()) {
          val _tmpSpotifyPresent: Boolean
          val _tmp: Int
          // Flags are read without null checks and compared with zero, so 0 gives false and values
          // such as 1 or 3 give true.
          _tmp = _stmt.getLong(_columnIndexOfSpotifyPresent).toInt()
          _tmpSpotifyPresent = _tmp != 0
          val _tmpAppleMusicPresent: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfAppleMusicPresent).toInt()
          _tmpAppleMusicPresent = _tmp_1 != 0
          val _tmpTidalPresent: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfTidalPresent).toInt()
          _tmpTidalPresent = _tmp_2 != 0
          val _tmpYoutubeMusicPresent: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfYoutubeMusicPresent).toInt()
          _tmpYoutubeMusicPresent = _tmp_3 != 0
          val _tmpPlexServerPresent: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfPlexServerPresent).toInt()
          _tmpPlexServerPresent = _tmp_4 != 0
          val _tmpLocalLibraryPresent: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfLocalLibraryPresent).toInt()
          _tmpLocalLibraryPresent = _tmp_5 != 0
          val _tmpBeatportPresent: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfBeatportPresent).toInt()
          _tmpBeatportPresent = _tmp_6 != 0
          val _tmpBridgePresent: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfBridgePresent).toInt()
          _tmpBridgePresent = _tmp_7 != 0
          _result =
              TrackAttributePresenceRow(_tmpSpotifyPresent,_tmpAppleMusicPresent,_tmpTidalPresent,_tmpYoutubeMusicPresent,_tmpPlexServerPresent,_tmpLocalLibraryPresent,_tmpBeatportPresent,_tmpBridgePresent)
        } else {
          // An empty result throws IllegalStateException through error() instead of returning
          // null, because the return type is non-nullable. The finally block still closes the
          // statement.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.velnoro.p3.`data`.room.daos.TrackAttributePresenceRow'.")
        }
        return _result
    } finally {
        _stmt.close()
    }
}
