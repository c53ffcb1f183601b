package com.velnoro.app.data.preferences

/**
 * Keeps the track-list [ColumnLayout]s in the `user_preferences` table.
 */
class ColumnLayoutStore(
    private val dao: PreferencesDao,
)
