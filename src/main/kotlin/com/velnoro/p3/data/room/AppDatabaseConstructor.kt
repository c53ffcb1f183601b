/*
 * Supplies Room with a factory that builds AppDatabase as AppDatabase_Impl.
 */
package com.velnoro.p3.data.room

import androidx.room3.RoomDatabaseConstructor

object AppDatabaseConstructor : RoomDatabaseConstructor<AppDatabase> {
    override fun initialize(): AppDatabase = AppDatabase_Impl()
}
