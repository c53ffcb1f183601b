package com.velnoro.p3.data.room.daos

/** The track-to-tag membership DAO goes by this name in the collection-sync store. */
typealias TrackTagDao = SourceTrackTagDao
