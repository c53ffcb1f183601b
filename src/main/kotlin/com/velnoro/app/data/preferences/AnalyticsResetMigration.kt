package com.velnoro.app.data.preferences

import com.velnoro.p3.domain.PreferencesRepository

/**
 * One-time migration of the analytics settings between the `user_preferences` table and the
 * [PreferencesRepository].
 */
class AnalyticsResetMigration(
    private val dao: PreferencesDao,
    private val preferencesRepository: PreferencesRepository,
)
