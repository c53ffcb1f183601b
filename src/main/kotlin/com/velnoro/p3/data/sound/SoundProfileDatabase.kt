package com.velnoro.p3.data.sound

import androidx.room3.ConstructedBy
import androidx.room3.Database
import androidx.room3.RoomDatabase
import java.util.concurrent.atomic.AtomicReference

/**
 * Room database caching the per-track sound profiles ([SoundProfileEntity], one row per track).
 */
@Database(entities = [SoundProfileEntity::class], version = 1, exportSchema = false)
@ConstructedBy(SoundProfileDatabaseConstructor::class)
public abstract class SoundProfileDatabase : RoomDatabase() {
  abstract fun dao(): SoundProfileDao

  public companion object {
    // If a race builds two instances, the losing one is closed and the winner is returned.
    private val instance = AtomicReference<SoundProfileDatabase?>(null)

    /** Returns the shared instance, building it from [builder] on first use. */
    public fun getInstance(builder: RoomDatabase.Builder<SoundProfileDatabase>): SoundProfileDatabase {
      // This fast path skips building once an instance exists.
      instance.get()?.let { return it }
      val built = builder.build()
      // Only one compareAndSet from null can succeed. The built instance is returned only if this
      // call won.
      if (instance.compareAndSet(null, built)) return built
      // Any error while closing the losing instance is ignored.
      runCatching { built.close() }
      // This is non-null here, because the slot only ever changes from null to a built instance.
      return instance.get()!!
    }
  }
}
