package com.velnoro.data.sync

import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.SnapshotDao
import com.velnoro.p3.data.room.daos.SourceInstanceDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.operations.SourceVisibilityWriter
import com.velnoro.domain.sync.collection.PendingDependency
import com.velnoro.domain.sync.collection.SourceInstanceNotSyncedException
import com.velnoro.domain.sync.collection.TombstonedSourceException

class EntityStore(
	private val trackDao: TrackDao,
	private val sourceInstanceDao: SourceInstanceDao,
	private val snapshotDao: SnapshotDao,
	private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
	private val captureMatchHintDao: CaptureMatchHintDao,
	private val sourceVisibilityWriter: SourceVisibilityWriter,
) {
	private var activeCallDepth = 0

	private class SyncCaches {
		val sourceInstances = HashMap<String, SourceInstanceEntity?>()
		val tags = HashMap<Triple<SourceTypeEntity, Long, String>, TagEntity?>()
		val stringCache = HashMap<String, String>()
	}

	private var batcher: ImageResolver.ImageIndex? = null

	// Tracks nesting depth; the outermost call clears the batcher and flushes once it finishes.
	suspend fun <T> runGuarded(isFavorite: Boolean, work: suspend () -> T): T {
		activeCallDepth++
		try {
			return work()
		} finally {
			// Runs in finally, so the depth is restored and the outermost call still flushes even
			// when work throws; an exception from flushPending replaces the one from work.
			activeCallDepth--
			if (activeCallDepth == 0) {
				batcher = null
				// Only the outermost call's isFavorite reaches the flush; values passed to nested
				// calls are not used here.
				flushPending(isFavorite)
			}
		}
	}

	/**
	 * Only these two exceptions become a result; any other exception from applyEntity reaches the
	 * caller.
	 */
	suspend fun syncCollection(repoReplicateUuid: String, entityType: String, syncKey: String, isFavorite: Boolean): EnsureSourceInstanceResult = try {
		applyEntity(repoReplicateUuid, entityType, syncKey, isFavorite)
	} catch (e: TombstonedSourceException) {
		// Uses the key carried by the exception, which need not equal the syncKey argument.
		errorResult(e.syncKey)
	} catch (e: SourceInstanceNotSyncedException) {
		errorResult(e.syncKey)
	}

	private fun errorResult(syncKey: String) = EnsureSourceInstanceResult(
		created = false,
		pendingDependencies = listOf(PendingDependency(entityType = "source_instance", syncKey = syncKey)),
	)

	private suspend fun loadSourceInstance(syncKey: String, sourceType: SourceTypeEntity): SourceInstanceEntity? = upsertSourceInstance(
		syncKey = syncKey,
		sourceType = sourceType,
		emitActivity = false,
	)

	private companion object
}
