package com.velnoro.p3.data.room.operations

import arrow.core.Either
import arrow.core.left
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.components.SourceResolver
import com.velnoro.p3.data.room.daos.LinkGroupDao
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.p3.data.room.migration.alwaysCurrentReadMode
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.logging.Logger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow

internal class TagOperations(
    private val trackDao: TrackDao,
    private val tagDao: TagDao,
    private val linkGroupDao: LinkGroupDao,
    private val metadataDao: EntityMetadataDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val entityBuilders: EntityBuilders,
    private val sourceChangeNotifier: SourceChangeNotifier,
    private val trackDeletionOps: TrackDeletionOperations,
    private val sourceResolver: SourceResolver,
    private val crossSourceAdditionOps: CrossSourceAdditionOperations,
    private val analytics: AnalyticsTracker,
    private val visibilityOps: VisibilityOperations,
    private val readMode: StateFlow<ReadMode> = alwaysCurrentReadMode(),
) {

    companion object {
        private const val TAG = "TagOperations"

        /**
         * Looked up on each access rather than held in a field.
         */
        private val logger: Logger
            get() = Logger.getInstance()
    }

    private suspend fun buildTag(entity: TagEntity): Tag? {
        return entityBuilders.buildTag(entity)
    }

    private suspend fun insertTag(tag: Tag) {
        // The tag row goes in first, then one metadata row per entry, keyed by the tag's source id
        // and source.
        tagDao.insertTag(tag.toEntity())
        val metadataEntities = tag.source.metadata.toEntity(
            MetadataEntityType.Tag,
            tag.source.id,
            tag.source.source
        )
        for (metadataEntity in metadataEntities) {
            metadataDao.insert(metadataEntity)
        }
    }

    /**
     * Inserts a tag, notifies listeners of the change and returns the tag as read back
     * from the database, or null if it cannot be found there.
     */
    private suspend fun insertAndFetchTag(tag: Tag): Tag? {
        val key = tag.toDbKey()
        insertTag(tag)
        // The read-back uses the same key as the notification, so the returned tag is the row just
        // written.
        sourceChangeNotifier.notifyListChange(key.sourceId, key.tagIdAtSource)
        val entity = tagDao.getTag(
            key.tagSource,
            key.sourceId,
            key.tagIdAtSource
        )
        // Null both when no row matches the key and when the builder cannot build a tag from the
        // row.
        return entity?.let { buildTag(it) }
    }

    /**
     * Removes the relationship between a specific source track and a tag by deleting
     * its tag and playlist position rows, keeping both entities intact.
     */
    suspend fun removeTagFromTracksPermanently(
        trackId: Long,
        tag: Tag,
    ): Either<Marker, Unit> {
        return try {
            val key = tag.toDbKey()
            sourceTrackPlaylistPositionDao.deleteAllForParentTrack(
                trackId,
                key.tagSource,
                key.sourceId,
                key.tagIdAtSource
            )
            sourceTrackTagDao.deleteAllForParentTrack(
                trackId,
                key.tagSource,
                key.sourceId,
                key.tagIdAtSource
            )
            // Listeners are notified only after both deletions succeed; if either throws, no
            // notification is sent.
            sourceChangeNotifier.notifyListChange(key.sourceId, key.tagIdAtSource)
            Either.Right(Unit)
        } catch (e: Exception) {
            // Coroutine cancellation is rethrown so it propagates instead of being turned into a
            // failed result and logged as an error.
            if (e is CancellationException) throw e
            logger.errorWithThrowable(TAG, e) {
                "removeTagFromTracksPermanently failed: ${e.message}"
            }
            // Every other failure is reported as the same Marker instance; the exception detail
            // goes only to the log.
            Marker.instance.left()
        }
    }

}
