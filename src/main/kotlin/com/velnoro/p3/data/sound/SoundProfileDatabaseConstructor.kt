/*
 * Both createBuilder's factory lambda and Room's initialize hook get instances through create, so
 * the two paths always build the same class.
 */
package com.velnoro.p3.data.sound

import androidx.room3.RoomDatabaseConstructor

// Creates the generated SoundProfileDatabase implementation.
object SoundProfileDatabaseConstructor : RoomDatabaseConstructor<SoundProfileDatabase> {
    fun create(): SoundProfileDatabase = SoundProfileDatabase_Impl()
    override fun initialize(): SoundProfileDatabase = create()
}
