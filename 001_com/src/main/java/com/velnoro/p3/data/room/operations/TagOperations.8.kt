package com.velnoro.p3.data.room.operations

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.velnoro.djlibrary.domain.core.ListKeyChange
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.SourceTrackPlaylistPositionDao
import com.velnoro.p3.data.room.daos.SourceTrackTagDao
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.mappers.toEntity
import java.util.concurrent.CancellationException

class TagOperations(
    private val tagDao: TagDao,
    private val sourceTrackTagDao: SourceTrackTagDao,
    private val sourceTrackPlaylistPositionDao: SourceTrackPlaylistPositionDao,
    private val sourceChangeNotifier: SourceChangeNotifier
) {

    suspend fun replaceTag(
        old: Tag,
        tag: Tag
    ): Either<Marker, Unit> {
        return try {
            val oldSource = old.source.source.type.toEntity()
            val oldSourceId = old.source.source.id
            val oldTagId = old.source.id
            val newTag = tag.toEntity()

            // Capture affected rows before database mutations
            val trackRelations = sourceTrackTagDao.getByTag(oldSource, oldSourceId, oldTagId)
            val playlistRelations = sourceTrackPlaylistPositionDao.getByPlaylist(oldSource, oldSourceId, oldTagId)

            val deletedCount = tagDao.deleteTag(oldSource, oldSourceId, oldTagId)
            
            // When no old row was deleted, nothing is inserted or relinked, yet the source is
            // still notified and the call returns success.
            if (deletedCount > 0) {
                tagDao.insertTag(newTag)
                
                // Update foreign keys in related tables
                trackRelations.forEach { rel ->
                    sourceTrackTagDao.insert(rel.copy(tagSource = newTag.tagSource, sourceId = newTag.sourceId, tagIdAtSource = newTag.tagIdAtSource))
                }
                
                playlistRelations.forEach { rel ->
                    sourceTrackPlaylistPositionDao.insert(rel.copy(tagSource = newTag.tagSource, sourceId = newTag.sourceId, tagIdAtSource = newTag.tagIdAtSource))
                }
                
                // A list key change is announced only when the tag stays in the same source but
                // gets a new id; a move to another source sends none.
                if (newTag.sourceId == oldSourceId && newTag.tagIdAtSource != oldTagId) {
                    sourceChangeNotifier.notifyListKeyChange(ListKeyChange(oldSourceId, oldTagId, newTag.tagIdAtSource))
                }
            }
            // Only the old source is notified, even when the new tag belongs to another source.
            sourceChangeNotifier.notifyChange(oldSourceId)
            Unit.right()
        } catch (e: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // a Marker failure.
            if (e is CancellationException) throw e
            logger.error("TagOperations", e) { "replaceTag failed: ${e.message}" }
            Marker.instance.left()
        }
    }

}
