/*
 * Keeps a client instance id in a table whose key defaults to a constant, so rows built with the
 * default share one key.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

/**
 * Single-row observation-client identity table.
 */
@Entity(tableName = "observation_client_state")
data class ObservationClientStateEntity(
    @PrimaryKey @ColumnInfo(name = "singleton_id") val singletonId: Int = SINGLETON_ID,
    @ColumnInfo(name = "client_instance_id") val clientInstanceId: String,
) {
    private companion object {
        /**
         * Changing this value would leave rows already saved under the old key separate from new
         * ones.
         */
        const val SINGLETON_ID = 1
    }
}
