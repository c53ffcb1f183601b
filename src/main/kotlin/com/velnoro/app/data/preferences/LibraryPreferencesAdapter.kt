package com.velnoro.app.data.preferences

import com.velnoro.p3.domain.library.TrackLibraryObserver

/**
 * The library observer bound over the `user_preferences` table; the start resolves it as the
 * [TrackLibraryObserver].
 */
class LibraryPreferencesAdapter(
    private val dao: PreferencesDao,
) : TrackLibraryObserver
