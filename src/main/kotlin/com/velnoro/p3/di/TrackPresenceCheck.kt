package com.velnoro.p3.di

import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.domain.sync.collection.ReachabilityProbe

class TrackPresenceCheck(private val dao: TrackDao) : ReachabilityProbe {
    /**
     * False for an empty track table; any stored track counts.
     */
    override suspend fun hasTracks(): Boolean = dao.countTracks() > 0
}
