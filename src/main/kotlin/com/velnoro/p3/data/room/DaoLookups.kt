/*
 * Gives six DAOs a form that takes the database as an ordinary argument. Each reads the same
 * AppDatabase property as the same-named extension in DaoAccessors.kt, so both forms return the
 * same value.
 */
package com.velnoro.p3.data.room

import com.velnoro.p3.data.room.daos.AlbumMergeSuggestionDao
import com.velnoro.p3.data.room.daos.OutboxDao
import com.velnoro.p3.data.room.daos.PostMigrationDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SyncInboxDao
import com.velnoro.p3.data.room.daos.SyncSessionDao

/*
 * DAO lookups in the form the DI modules call them: `getXDao(database)`.
 */

fun getSnapshotDao(database: AppDatabase): SnapshotDao = database.snapshotDao

fun getSyncSessionDao(database: AppDatabase): SyncSessionDao = database.syncSessionDao

fun getOutboxDao(database: AppDatabase): OutboxDao = database.outboxDao

fun getSyncInboxDao(database: AppDatabase): SyncInboxDao = database.syncInboxDao

fun getPostMigrationDao(database: AppDatabase): PostMigrationDao = database.postMigrationDao

/**
 * Any other DAO has no form here, and callers reach it through the extension or the property.
 */
fun getAlbumMergeSuggestionDao(database: AppDatabase): AlbumMergeSuggestionDao = database.albumMergeSuggestionDao
