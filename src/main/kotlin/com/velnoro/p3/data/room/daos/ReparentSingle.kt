/*
 * Runs the given SQL once with the new parent id in placeholder 1 and the row id in placeholder 2,
 * and closes the statement even on failure.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

suspend fun reparentSingle(connection:SQLiteConnection, _sql:String, newParentId:Long, id:Long) {
    val _stmt:SQLiteStatement = connection.prepare(_sql)
    try {
        var _argIndex:Int = 1
        _stmt.bindLong(_argIndex,newParentId)
        _argIndex = 2
        _stmt.bindLong(_argIndex,id)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
