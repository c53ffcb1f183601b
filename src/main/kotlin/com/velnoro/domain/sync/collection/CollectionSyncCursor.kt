/*
 * Keeps the collection sync watermark in preferences; advanceWatermark only ever moves it forward,
 * while setWatermark can move it back but never below zero.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.domain.PreferencesRepository

class CollectionSyncCursor(private val preferences: PreferencesRepository) {
    fun getWatermark(): Long = preferences.collectionSyncCursor

    fun advanceWatermark(cursor: Long) {
        if (cursor > getWatermark()) {
            preferences.setCollectionSyncCursor(cursor)
        }
    }

    fun setWatermark(cursor: Long) {
        preferences.setCollectionSyncCursor(cursor.coerceAtLeast(0L))
    }
}
