package com.velnoro.p3.domain.sync.combined

import com.velnoro.djlibrary.domain.core.R
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.app.domain.sync.CombinedList
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.PlaylistSyncer
import com.velnoro.app.domain.sync.SyncProcessorHelpers
import com.velnoro.app.domain.sync.SyncProcessorHelpers.LookupResult
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.p3.domain.sync.combined.MemberMerger.PlatformFetch
import com.velnoro.domain.sync.live.HeldListException
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex

class CombinedListSyncer (
    private val repository: R,
    private val config: TagSnapshotBuilder,
    private val memberMerger: MemberMerger,
    private val clock: Clock,
    private val logger: Logger2,
    private val sourceMutex: Mutex,
    private val cachedSourceIds: Map<Long, Set<String>>,
    private val tagMutex: Mutex,
    private val linkResolver: PlaylistSyncer,
) {
    /** A [tag] to sync, with the platform snapshot already fetched for it ([extra]), if any. */
    private class PendingTag (
        val tag: Tag,
        val extra: PlatformSnapshotBundle? = null,
    )

    /**
     * Syncs the lists of [tags] in [groupId]: merges each pending tag with its
     * members and applies the merged snapshot back to its source list.
     * Problems are added to [errors].
     *
     * Returns the source IDs of the lists that were written successfully.
     */
    private suspend fun syncLists(groupId: Long, tags: List<Tag>, sourceMap: Map<Source, CombinedList>,
                                  errors: MutableList<String>): Set<String> {
        val needsResolve = tags.filter { !hasPlatformEntry(it) }
        val pending = resolveTags(needsResolve, sourceMap, groupId, errors)

        // Build a MemberMerge for each pending tag
        val memberMerges = mutableListOf<MemberMerger.MemberMerge>()
        for (p in pending) {
            val source = p.tag.source.source
            // Tangle sources skip the lookup and the sourceMap check and are merged without a
            // platform snapshot or review hook.
            if (source is Source.Tangle) {
                memberMerges += memberMerger.mergeTag(p.tag, PlatformFetch.Unavailable, null)
                continue
            }
            val entry = sourceMap[source]
            val platformFetch = when {
                // No source list configured for this source
                entry == null -> PlatformFetch.Unavailable
                // Snapshot already fetched while resolving the tag
                p.extra != null -> PlatformFetch.Fetched(p.extra)
                // Known tag: fetch the list to carry platform removals into the merge
                else -> when (val result = SyncProcessorHelpers.lookup(p.tag.source.id, source, entry.backend)) {
                    is LookupResult.Found -> {
                        reportPlatformRemovals(p.tag, PlatformFetch.Fetched(result.bundle)) {
                            message -> logLeftForOwnSync(p, source, message)
                        }.also {
                            // Nothing left to merge from the platform: index the tag directly
                            if (it is PlatformFetch.Unavailable) indexTag(p.tag)
                        }
                    }
                    is LookupResult.Failed -> {
                        // A failed read is recorded but the tag is still merged, without platform
                        // data. Unlike the Missing case, the tag is not indexed here.
                        errors.add("Could not read ${source.displayName} list ${p.tag.name}: ${result.reason}")
                        PlatformFetch.Unavailable
                    }
                    // The list was not found on the platform: log it and index the tag
                    is LookupResult.Missing -> {
                        logger.warn("CombinedListSyncer") { notFoundMessage(p, source) }
                        indexTag(p.tag)
                        PlatformFetch.Unavailable
                    }
                }
            }
            // Fall back to looking up the owner when the source isn't in sourceMap
            val owner = entry ?: findItemFor(source)
            memberMerges += memberMerger.mergeTag(p.tag, platformFetch, createReviewHook(owner, p.tag))
        }

        val updatedIds = mutableSetOf<String>()

        /**
         * This runs only after every merge is built, because mergeIntoTarget reads the whole
         * memberMerges list and not just m.
         */
        for (m in memberMerges) {
            if (m.target == null) {
                continue
            }
            val snapshot = memberMerger.mergeIntoTarget(m, memberMerges)
            val list = sourceMap[m.source]
            // No list or platform snapshot to write to: only sync the tag's snapshot
            val bundle = m.platformBundle
            // Merges without a list or bundle never set the source status and never appear in the
            // returned IDs.
            if (list == null || bundle == null) {
                syncTagSnapshot(m, snapshot)
                continue
            }
            try {
                list.applyTo(m, bundle, snapshot)
                // The status becomes Active only after applyTo returns, so a failed write leaves
                // the status and updatedIds untouched.
                repository.updateStatusAndDate(m.source.id, SourceStatus.Active, clock.now())
                updatedIds += m.sourceId
            } catch (e: HeldListException) {
                // The exception's own message is kept without a prefix; a null message is recorded
                // as an empty string.
                errors.add(e.message ?: "")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                errors.add("Error syncing ${m.source.displayName} list ${m.tag.name}: ${e.message}")
            }
        }
        return updatedIds
    }
}
