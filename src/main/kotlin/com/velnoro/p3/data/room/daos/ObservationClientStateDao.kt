/*
 * Keeps one client instance id in the row with singleton_id 1: the first candidate stored wins,
 * and later calls read that stored value back.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query
import androidx.room3.Transaction

import com.velnoro.p3.data.room.entities.ObservationClientStateEntity

@Dao
interface ObservationClientStateDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(state: ObservationClientStateEntity): Long

    @Query("SELECT client_instance_id FROM observation_client_state WHERE singleton_id = 1")
    suspend fun getClientInstanceId(): String?

    @Transaction
    suspend fun getOrCreateClientInstanceId(candidate: String): String {
        // The insert is ignored if the row conflicts with an existing key, so an id already stored
        // is kept and the new candidate is discarded.
        insertIfAbsent(ObservationClientStateEntity(clientInstanceId = candidate))
        // Throws IllegalStateException if no row can be read back after the insert.
        return checkNotNull(getClientInstanceId()) {
            "Observation client state was not persisted"
        }
    }
}
