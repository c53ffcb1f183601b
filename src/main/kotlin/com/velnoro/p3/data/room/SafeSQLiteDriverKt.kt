/*
 * Sets the JVM class name for this file's top-level factory function.
 */
@file:JvmName("SafeSQLiteDriverKt")

package com.velnoro.p3.data.room

import androidx.sqlite.SQLiteDriver

/** Returns a [SafeSQLiteDriver]. */
fun appSqliteDriver(): SQLiteDriver = SafeSQLiteDriver()

private const val TAG = "SafeSQLiteDriver"
