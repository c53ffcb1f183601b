package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.components.EntityBuilders
import com.velnoro.p3.data.room.components.SourceResolver
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.djlibrary.domain.core.DefaultTagId
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagLookupError
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException

/**
 * Handles tag and list membership operations.
 */
class TagOperations(
    private val tagDao: TagDao,
    private val entityBuilders: EntityBuilders,
    private val sourceResolver: SourceResolver
) {

    companion object {
        private val logger: Logger2
            get() = Logger2.getInstance()
    }

    /**
     * Get all Tags in a linked group.
     */
    suspend fun getTagsInGroup(linkGroupId: Long): List<Tag> =
        entityBuilders.buildTags(tagDao.getTagsInGroup(linkGroupId))

    /**
     * Resolve default tags: look up each DefaultTagId by (sourceId, tagIdAtSource).
     * Return the found Tag objects; ids whose source or tag is missing are skipped.
     */
    suspend fun resolveDefaultTags(tagIds: List<DefaultTagId>): Either<TagLookupError, List<Tag>> {
        // Empty input returns an empty Right without any source lookups.
        if (tagIds.isEmpty()) return Either.Right(emptyList())
        return try {
            // A null from the source lookup or from getTag drops that id. The remaining tags keep
            // the order of tagIds, so the result can be shorter than the input.
            val tags = tagIds.mapNotNull { id ->
                sourceResolver.getSourceOrNull(id.sourceId)?.let { source ->
                    getTag(id.tagIdAtSource, source)
                }
            }
            Either.Right(tags)
        } catch (e: Exception) {
            // Catching Exception would also catch coroutine cancellation, so it is rethrown.
            // Otherwise a cancelled caller would get a TagLookupError instead of being cancelled.
            if (e is CancellationException) throw e
            logger.error("TagOperations", e) { "resolveDefaultTags failed: ${e.message}" }
            // One failing lookup fails the whole call, and tags already resolved are discarded.
            Either.Left(TagLookupError)
        }
    }

    /**
     * Map Source + TagType to the correct native list_kind string.
     */
    private fun platformKindForNewTag(source: Source, type: TagType): PlatformListKinds {
        // Unknown source types fall back to UNCLASSIFIED. So do TagTypes other than Playlist and
        // Tag for Tangle and Rekordbox.
        return when (source.type) {
            SourceType.Tangle -> when (type) {
                TagType.Playlist -> PlatformListKinds.TANGLE_PLAYLIST
                TagType.Tag -> PlatformListKinds.TANGLE_TAG
                else -> PlatformListKinds.UNCLASSIFIED
            }
            SourceType.Rekordbox -> when (type) {
                TagType.Playlist -> PlatformListKinds.REKORDBOX_PLAYLIST
                TagType.Tag -> PlatformListKinds.REKORDBOX_MY_TAG
                else -> PlatformListKinds.UNCLASSIFIED
            }
            // Streaming sources ignore the TagType, so a Tag also maps to that source's playlist
            // kind.
            SourceType.Soundcloud -> PlatformListKinds.SOUNDCLOUD_PLAYLIST
            SourceType.Spotify -> PlatformListKinds.SPOTIFY_PLAYLIST
            SourceType.Tidal -> PlatformListKinds.TIDAL_PLAYLIST
            SourceType.YouTube -> PlatformListKinds.YOUTUBE_PLAYLIST
            else -> PlatformListKinds.UNCLASSIFIED
        }
    }
}
