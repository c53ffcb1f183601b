/*
 * Prepares, but does not open, a Room builder for the flow-field cache file projection.db under
 * the tangle data directory. The builder gets a factory that makes the generated database class, a
 * SafeSQLiteDriver and Dispatchers.IO for queries; callers must still call build().
 */
package com.velnoro.p3.data.graph.flowfield

import androidx.room3.Room
import androidx.room3.RoomDatabase
import com.velnoro.p3.data.room.SafeSQLiteDriver
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers

object FlowFieldDatabaseFactory {
/**
 * Creates the directories on every call, so any failure there throws before a builder is returned.
 */
fun createBuilder(): RoomDatabase.Builder<FlowFieldCacheDatabase> {
    // createDirectories also succeeds when the directories already exist, so repeated calls are
    // fine.
    val databasePath = Files.createDirectories(Path.of(TangleDirectoryResolver.tangleDataDir(), "cache/flow-field"))
        .resolve("projection.db")
        .toAbsolutePath()
    return Room.databaseBuilder<FlowFieldCacheDatabase>(
        name = databasePath.toString(),
        factory = ::fallbackDatabase,
    )
        .setDriver(SafeSQLiteDriver())
        .setQueryCoroutineContext(Dispatchers.IO)
}
}

private fun fallbackDatabase(): FlowFieldCacheDatabase = FlowFieldCacheDatabaseConstructor.initialize()
