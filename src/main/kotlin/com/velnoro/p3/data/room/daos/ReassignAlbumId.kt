/*
 * Runs the given SQL once with two long arguments, the target album id in placeholder 1 and the
 * source album id in placeholder 2, and closes the statement even if the step throws.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

suspend fun reassignAlbumId(connection:SQLiteConnection, _sql:String, toAlbumId:Long, fromAlbumId:Long) {
    val _stmt:SQLiteStatement = connection.prepare(_sql)
    try {
        var _argIndex:Int = 1
        _stmt.bindLong(_argIndex,toAlbumId)
        _argIndex = 2
        _stmt.bindLong(_argIndex,fromAlbumId)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
