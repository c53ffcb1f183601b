/*
 * Runs the given SQL once with the new parent id in placeholder 1 and the old parent id in
 * placeholder 2, and closes the statement in every case.
 */
package com.velnoro.p3.data.room.daos

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

suspend fun reparent(connection:SQLiteConnection, _sql:String, toParentId:Long, fromParentId:Long) {
    val _stmt:SQLiteStatement = connection.prepare(_sql)
    try {
        var _argIndex:Int = 1
        _stmt.bindLong(_argIndex,toParentId)
        _argIndex = 2
        _stmt.bindLong(_argIndex,fromParentId)
        _stmt.step()
    } finally {
        _stmt.close()
    }
}
