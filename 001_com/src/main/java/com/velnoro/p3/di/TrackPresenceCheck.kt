package com.velnoro.p3.di

import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.domain.sync.collection.ReachabilityProbe

class TrackPresenceCheck(private val dao: TrackDao) : ReachabilityProbe {
    /**
     * An empty track table reports unreachable; any stored track counts as reachable.
     */
    override suspend fun isReachable(): Boolean = dao.countTracks() > 0
}
