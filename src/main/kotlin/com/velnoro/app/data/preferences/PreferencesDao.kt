/*
 * Room access to the user_preferences key-value table, with one-shot suspend calls and a Flow for
 * watching one key.
 */
package com.velnoro.app.data.preferences

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import kotlinx.coroutines.flow.Flow

/**
 * DAO for the key-value `user_preferences` table.
 */
@Dao
interface PreferencesDao {
    @Query("SELECT pref_value FROM user_preferences WHERE pref_key = :key LIMIT 1")
    suspend fun get(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: UserPreferenceEntity)

    @Query("DELETE FROM user_preferences WHERE pref_key = :key")
    suspend fun delete(key: String)

    /**
     * The prefix is matched with SQL LIKE, so % or _ inside it act as wildcards.
     */
    @Query("SELECT * FROM user_preferences WHERE pref_key LIKE :prefix || '%'")
    suspend fun getByPrefix(prefix: String): List<UserPreferenceEntity>

    /**
     * Emits null while no row has this key.
     */
    @Query("SELECT pref_value FROM user_preferences WHERE pref_key = :key LIMIT 1")
    fun observe(key: String): Flow<String?>
}
