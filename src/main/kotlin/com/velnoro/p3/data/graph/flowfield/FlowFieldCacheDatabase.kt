/*
 * Declares a Room database holding only the artifact cache table and keeps one instance per
 * process. getOrCreate builds from the caller's builder with destructive fallback migration. When
 * two callers race, the first instance stored wins and the other is discarded.
 */
package com.velnoro.p3.data.graph.flowfield

import androidx.room3.ConstructedBy
import androidx.room3.Database
import androidx.room3.RoomDatabase
import java.util.concurrent.atomic.AtomicReference

@Database(
    entities = [FlowFieldCacheEntity::class],
    version = 1,
    exportSchema = false,
)
@ConstructedBy(FlowFieldCacheDatabaseConstructor::class)
abstract class FlowFieldCacheDatabase : RoomDatabase() {

    abstract fun dao(): FlowFieldCacheDao

    companion object {
        private val instance = AtomicReference<FlowFieldCacheDatabase?>(null)

        fun getOrCreate(builder: RoomDatabase.Builder<FlowFieldCacheDatabase>): FlowFieldCacheDatabase {
            instance.get()?.let { return it }
            val created = builder.fallbackToDestructiveMigration(true).build()
            if (instance.compareAndSet(null, created)) {
                return created
            }
            // This caller lost the race, so it closes its own copy, ignores any failure from
            // close, and returns the winner's instance.
            runCatching { created.close() }
            return instance.get()!!
        }
    }
}
