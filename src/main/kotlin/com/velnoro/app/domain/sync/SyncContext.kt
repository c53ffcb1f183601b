/*
 * A SyncMarker that holds a private TrackRepository and declares no members.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.TrackRepository

class SyncContext(
    private val dataStore: TrackRepository
) : SyncMarker
