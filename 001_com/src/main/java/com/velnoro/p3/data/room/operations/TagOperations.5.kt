package com.velnoro.p3.data.room.operations

import arrow.core.Either
import arrow.core.flatMap
import com.velnoro.p3.analytics.Analytics
import com.velnoro.p3.data.room.TagDbKey
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.toDbKey
import com.velnoro.djlibrary.domain.core.DomainError
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import java.util.concurrent.CancellationException

class TagOperations(
  internal val tagDao: TagDao,
  private val crossSourceAdditionOps: CrossSourceAdditionOperations,
  private val analytics: Analytics,
) {

  // ---- Mark tag as pending deletion ----

  suspend fun markTagAsPendingDeletion(
    tag: Tag,
    deleteTag: suspend (tagIdAtSource: String, source: Source) -> Either<DomainError, Unit>
  ): Either<DomainError, Unit> {
    // Checked before any row is touched, so a refused tag is left unchanged.
    if (!tag.capabilities.canDeleteAtSource) {
      logger.debug("TagOperations") {
        "Refusing unsupported list deletion: ${tag.platformListKind}:${tag.source.id}"
      }
      return Either.Left(DomainError.Failure)
    }
    return try {
      val originalSource = tag.source.source
      val originalLinkGroupId = tag.linkGroupId
      val key = tag.toDbKey()
      val result = when {
        // Delete directly at source, no soft-delete needed.
        tag.source is TagSource.PendingCreation || originalSource is Source.Tangle -> {
          deleteDanglingTracksForTag(tag).flatMap {
            deleteTag(tag.source.id, originalSource)
          }
        }
        else -> {
          // Order matters: both cleanups read the group through the tag's current link, so the
          // link is cleared only after they run. Clearing it first would make the sibling lookup
          // find nothing.
          if (originalLinkGroupId != null) {
            crossSourceAdditionOps.cleanupPendingAdditionsForTag(tag)
            cleanupContributionsToRemainingSiblings(key, originalLinkGroupId)
            tagDao.setLinkGroupId(key.tagSource, key.sourceId, key.tagIdAtSource, null)
          }
          // linkGroupId is also nulled here so the soft-deleted row agrees with the cleared DB
          // link.
          val updatedTag = tag.copy(
            source = TagSource.PendingDeletion(originalSource, tag.id),
            linkGroupId = null,
          )
          updateTag(updatedTag)
        }
      }
      result.onRight {
        // Only after a successful deletion: dissolve the former group if it collapsed.
        if (originalLinkGroupId != null) {
          // The tag has already left the group at this point, so the check sees only the remaining
          // members.
          dissolveGroupIfCollapsed(originalLinkGroupId)
        }
        analytics.track("tag.deleted", "tag_type", tag.platformListKind)
      }
      result
    } catch (e: Exception) {
      // Rethrown so coroutine cancellation propagates instead of being reported as a Failure.
      if (e is CancellationException) throw e
      logger.error("TagOperations", e) { "markTagAsPendingDeletion failed: ${e.message}" }
      Either.Left(DomainError.Failure)
    }
  }

  /**
   * Cleans up the pending additions contributed by the tag identified by [key] to the other
   * members of group [groupId]. Does nothing if that tag is not in the group.
   */
  private suspend fun cleanupContributionsToRemainingSiblings(
    key: TagDbKey,
    groupId: Long,
  ) {
    val group = tagDao.getTagsInGroup(groupId)
    // Returns before any cleanup if the row is no longer in the group.
    val deletedSibling = group.find { it.matches(key) } ?: return
    val remaining = group.filterNot { it.matches(key) }
    crossSourceAdditionOps.cleanupPendingAdditionsContributedBy(deletedSibling, remaining)
  }

  /** Matches a [TagEntity] row against a [TagDbKey] by composite PK. */
  private fun TagEntity.matches(key: TagDbKey) =
    tagSource == key.tagSource && sourceId == key.sourceId && tagIdAtSource == key.tagIdAtSource

}
