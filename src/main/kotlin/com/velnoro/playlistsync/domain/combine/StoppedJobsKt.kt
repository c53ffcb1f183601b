package com.velnoro.playlistsync.domain.combine

import com.velnoro.p3.data.room.daos.PendingTrackMatchDao

/**
 * Reads every combine job and maps its link group id to whether that job is stopped.
 */
suspend fun loadStoppedByGroup(dao: PendingTrackMatchDao): Map<Long, Boolean> =
    dao.getJobs().associate { it.linkGroupId to it.stopped }
