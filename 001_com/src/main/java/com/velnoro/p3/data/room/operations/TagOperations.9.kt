package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.analytics.AnalyticsTracker
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.isUserVisibleIn
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.p3.data.room.migration.ReadMode
import com.velnoro.djlibrary.domain.core.ListCreationTarget
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.platform.spotify.api.AuthApiUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.StateFlow

/**
 * Tag lifecycle operations.
 */
class TagOperations(
    private val trackDao: TrackDao,
    internal val tagDao: TagDao,
    internal val entityBuilders: EntityBuilders,
    private val analytics: AnalyticsTracker,
    private val readMode: StateFlow<ReadMode>,
) {

    /**
     * Builds one tag per source, each with its own new UUID but the same name and type. An empty
     * source list yields Right(emptyList()).
     */
    suspend fun createNewTag(
        name: String,
        sources: List<Source>,
        type: TagType,
        creationTargets: List<ListCreationTarget> = emptyList(),
    ): Either<Marker, List<Tag>> {
        return try {
            val tags = sources.map { source ->
                val tagId = AuthApiUtils.newUuid()
                val initialState = when {
                    // Tangle sources start as Active; every other source starts as
                    // PendingCreation.
                    source.type == SourceType.Tangle -> TagSource.Active(source, tagId)
                    else -> TagSource.PendingCreation(source, tagId)
                }
                // The first creation target for this source wins; without one, the kind is derived
                // from the source and type.
                val kindOverride = creationTargets.firstOrNull { it.source == source }?.platformKind
                Tag(
                    state = initialState,
                    tagValue = name,
                    tagType = type,
                    null,
                    platformListKind = kindOverride ?: platformKindForNewTag(source, type),
                )
            }

            // A tag whose insert returns null is dropped, so the result can hold fewer tags than
            // there were sources.
            val newTags = tags.mapNotNull { tag -> insertAndFetchTag(tag) }

            // Analytics takes the kind of the first stored tag, then of the first built one. With
            // no sources it falls back to internalUnclassified, and the event is still sent.
            val resultKind = newTags.firstOrNull()?.platformListKind
                ?: tags.firstOrNull()?.platformListKind
                ?: PlatformListKinds.internalUnclassified
            analytics.track("tag.created", "tag_type", resultKind)

            Either.Right(newTags)
        } catch (e: Exception) {
            // Cancellation is rethrown so coroutine cancellation propagates instead of turning
            // into a Left.
            if (e is CancellationException) throw e
            logger.error(TAG, e) { "createNewTag failed: ${e.message}" }
            Either.Left(Marker.instance)
        }
    }

    suspend fun getAllTagsForSource(source: Source): Either<String, List<Tag>> {
        return try {
            val tags = tagDao.getAllTagsForSourceAndInstance(source.type.toEntity(), source.id)
            Either.Right(entityBuilders.buildTags(tags))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.error(TAG, e) { "getAllTagsForSource failed: ${e.message}" }
            Either.Left(e.message ?: "Error fetching tags for source")
        }
    }

    suspend fun getTagsForTracks(trackIds: List<Long>): Either<String, List<Tag>> {
        return try {
            // An empty id list returns early without querying.
            if (trackIds.isEmpty()) return Either.Right(emptyList())
            val tags = trackDao.getTagsForTracks(trackIds)
            // Visibility follows the read mode current at call time.
            Either.Right(entityBuilders.buildTags(tags).filter { it.isUserVisibleIn(readMode.value) })
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.error(TAG, e) { "getTagsForTracks failed: ${e.message}" }
            Either.Left(e.message ?: "Error fetching tags for tracks")
        }
    }

    suspend fun getCommonTagsForTracks(trackIds: List<Long>): Either<String, List<Tag>> {
        return try {
            if (trackIds.isEmpty()) return Either.Right(emptyList())
            val tagEntities = trackDao.getCommonTagsForTracks(trackIds, trackIds.size)
            Either.Right(entityBuilders.buildTags(tagEntities).filter { it.isUserVisibleIn(readMode.value) })
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.error(TAG, e) { "getCommonTagsForTracks failed: ${e.message}" }
            Either.Left(e.message ?: "Error fetching common tags for tracks")
        }
    }

    companion object {
        private const val TAG = "TagOperations"
        val logger = Logger
    }
}
