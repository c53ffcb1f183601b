package com.velnoro.p3.domain.sync.combined

import com.velnoro.app.domain.sync.CombinedList
import com.velnoro.app.domain.sync.ListChangedException
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.PlaylistSyncer
import com.velnoro.app.domain.sync.TagSnapshotBuilder
import com.velnoro.app.domain.sync.TagSnapshotStore
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.platform.sync.SyncEvent
import com.velnoro.p3.domain.platformlist.PlatformListCatalog
import com.velnoro.p3.logging.Logger2
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CombinedListSyncer(
    private val repository: SourceRepository,
    private val snapshotStore: TagSnapshotStore,
    private val config: TagSnapshotBuilder,
    private val cache: MemberMerger,
    private val clock: Clock,
    private val logger: Logger2,
    private val sourceMutex: Mutex,
    private val cachedSourceIds: MutableMap<Long, Set<String>>,
    private val tagMutex: Mutex,
    private val linkResolver: PlaylistSyncer,
) {
    fun observeCombinedSync(sources: Set<Source>): Flow<SyncEvent> = flow {
        val info = repository.observeSyncable().firstOrNull().orEmpty()
        // A source matches only when both its id and its type are equal.
        val matching = info.filter { item -> sources.any { it.id == item.source.id && it.type == item.source.type } }
        val syncedSources = matching.map { it.source }
        val unauthorised = matching.filter { it.status == SourceStatus.Unauthorised }.map { it.source.id }.toSet()
        val sourceToCombined = syncedSources
            .filter { PlatformListCatalog.isSyncSupported(it) }
            .mapNotNull { s -> findItemFor(s)?.let { s to it } }
            .toMap()
        // Events still carry a source when none of the requested sources matched.
        val primary = syncedSources.firstOrNull() ?: Source.Rekordbox(0)
        val label = "Combined lists sync"
        val errors = mutableListOf<String>()
        val successIds = linkedSetOf<String>()
        var complete = 0
        var total = 0
        val combinedLists = mutableListOf<CombinedList>()
        try {
            // A combined list shared by several sources is acquired once, because distinct removes
            // duplicates.
            sourceToCombined.values.distinct().forEach { combinedList ->
                combinedList.acquire()
                // The list is recorded only after acquire returns, so the finally block never
                // releases a list that was not acquired.
                combinedLists.add(combinedList)
            }
            sourceMutex.withLock {
                val groups = groupTagsByLinkGroup()
                total = groups.values.sumOf { list -> list.size }
                if (total > 0) {
                    emitProgress(total, complete, errors, successIds, primary, label, "Preparing combined lists...")
                }
                for ((linkGroupId, list) in groups) {
                    val name = list.buildListName()
                    emitProgress(total, complete, errors, successIds, primary, label, "Syncing $name")
                    try {
                        successIds.addAll(syncGroups(linkGroupId, list, sourceToCombined, errors))
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a cancelled sync is not recorded as a
                        // group error and the loop stops.
                        throw e
                    } catch (e: Exception) {
                        logger.errorWithThrowable("CombinedListSyncer", e) {
                            "Combined list $linkGroupId failed: ${e.message}"
                        }
                        errors.add("Error syncing ${name}: ${e.message}")
                    }
                    // Capped at total so the progress ratio never goes past 1.
                    complete = minOf(complete + list.size, total)
                    emitProgress(total, complete, errors, successIds, primary, label, "Synced $name")
                }
            }
        } catch (e: CancellationException) {
            // Sources that were unauthorised are set back to active before the cancellation propagates.
            syncedSources.filter { unauthorised.contains(it.id) }.forEach { source ->
                repository.updateStatusAndDate(source.id, SourceStatus.Active, clock.now())
            }
            throw e
        } finally {
            // Lists are released in the reverse order they were acquired, and only those that were
            // added after a successful acquire.
            combinedLists.asReversed().forEach { it.release() }
        }
        val changed = errors.let { ListChangedException.fromErrors(it) }
        // Loaded is emitted after the locks are released, even when some groups failed, but never
        // after cancellation.
        emit(SyncEvent.Loaded(primary, label, changed))
    }

    private suspend fun FlowCollector<SyncEvent>.emitProgress(
        total: Int,
        complete: Int,
        errors: List<String>,
        successIds: Set<String>,
        source: Source,
        label: String,
        message: String,
    ) {
        // With 3 of 8 items complete, the ratio is 0.375 and progress is 375 out of a maximum of
        // 1000. When total is zero, progress is 0 and maxProgress is null.
        val ratio = if (total > 0) (complete.toFloat() / total.toFloat()).coerceIn(0f, 1f) else 0f
        val progress = (ratio * 1000).roundToInt()
        emit(
            SyncEvent.Busy(
                source = source,
                label = label,
                errorMsg = errors.takeIf { it.isNotEmpty() }?.let { "Errors: ${it.size}" },
                message = message,
                progress = progress,
                maxProgress = if (total > 0) 1000 else null,
                successFetchIds = successIds.toSet(),
            )
        )
    }

    private class PendingTag(
        val tag: Tag,
        val extra: PlatformSnapshotBundle? = null,
    )
    companion object
}
