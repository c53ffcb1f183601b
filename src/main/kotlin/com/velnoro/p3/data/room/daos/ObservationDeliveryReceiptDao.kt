/*
 * Records delivery receipts by fingerprint and namespace, so callers can see which fingerprints
 * already have a receipt, count a namespace's receipts, or delete them all.
 */
package com.velnoro.p3.data.room.daos

import androidx.room3.Dao
import androidx.room3.Insert
import androidx.room3.OnConflictStrategy
import androidx.room3.Query

import com.velnoro.p3.data.room.entities.ObservationDeliveryReceiptEntity

@Dao
interface ObservationDeliveryReceiptDao {
    /**
     * Rows that conflict with an existing key are skipped without error, so inserting the same
     * receipts again adds nothing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnoringConflicts(receipts: List<ObservationDeliveryReceiptEntity>)

    @Query(
        "SELECT fingerprint FROM observation_delivery_receipts " +
            "WHERE fingerprint IN (:fingerprints)",
    )
    /**
     * Returns only those given fingerprints that already have a stored receipt.
     */
    suspend fun existingFingerprints(fingerprints: List<String>): List<String>

    @Query("SELECT COUNT(*) FROM observation_delivery_receipts WHERE namespace = :namespace")
    suspend fun countForNamespace(namespace: String): Long

    @Query("DELETE FROM observation_delivery_receipts WHERE namespace = :namespace")
    suspend fun deleteNamespace(namespace: String)
}
