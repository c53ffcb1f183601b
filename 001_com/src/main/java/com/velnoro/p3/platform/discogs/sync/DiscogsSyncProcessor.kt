package com.velnoro.p3.platform.discogs.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.app.domain.sync.PlatformSnapshotBundle
import com.velnoro.app.domain.sync.SyncUpdate
import com.velnoro.p3.platform.discogs.api.DiscogsApi
import com.velnoro.p3.platform.discogs.models.DiscogsReleaseDetail
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * Orchestrates the Discogs library sync (collection + wantlist) and detail lookups.
 */
class DiscogsSyncProcessor(
    private val api: DiscogsApi,
    private val snapshotDao: LibrarySnapshotDao,
    private val telemetry: ApiTelemetry,
    private val collectionDownload: CollectionDownload,
    private val downloadCoordinator: DownloadCoordinator,
    private val sourceDao: SourceDao,
    private val trackDao: TrackDao,
    private val credentialsProvider: CredentialsProvider,
) {

    // Release detail readers: one through this processor, one straight to the API.
    private val readDetails: suspend (Long) -> DiscogsReleaseDetail = ::readReleaseDetails
    private val fetchReleaseDetails: suspend (Long) -> DiscogsReleaseDetail = api::getReleaseDetails

    /**
     * Fetches and persists the Discogs wantlist and collection. When [filter] names targets,
     * only what is new in them is read; otherwise the whole list is read.
     */
    suspend fun syncLibrary(filter: Set<String>?): Flow<SyncUpdate> {
        // Keeps only the two known target names, so any other name in the filter is dropped rather
        // than read.
        val work = filter?.filter { it == "discogs-collection" || it == "discogs-wantlist" }
        // A null filter, or one naming neither target, leaves nothing to narrow to, and the whole
        // list is read instead.
        if (work != null && work.isNotEmpty()) return syncNewItems(work.toSet())

        return syncWholeLibrary(filter)
    }

    /**
     * Reads the whole wantlist and collection, emitting [SyncUpdate.Item]s and progress as
     * the releases are persisted.
     */
    fun syncWholeLibrary(filter: Set<String>?): Flow<SyncUpdate> = flow {
        // Fails the whole flow before any API call if the Discogs source row is missing.
        val src = sourceDao.sourceById(trackDao.DISCOGS_SOURCE)
            ?: error("Discogs source not found in DB. Did MIGRATION_5_6 run?")
        val username = api.fetchUsername()
        // With one item per page, pagination.items still reports each list's full size. The sum is
        // the progress denominator, e.g. 40 wanted plus 60 owned gives 100.
        val total = api.getWantlistPage(username, page = 1, perPage = 1).pagination.items +
            api.getCollectionPage(username, page = 1, perPage = 1).pagination.items
        var counter = 0

        // Wantlist progress counts one per persisted step, while the collection adds plan.size per
        // plan. Either way, counter tracks persisted releases against the same total.
        collectPlan(DiscogsSyncPlanner.wantlistPages(total) { api.getWantlistPage(username, it, 1) }).collect { plan ->
            telemetry.info(Platform.Discogs.tag) { "Processing ${plan.size} releases in wantlist..." }
            plan.steps.forEachIndexed { i, step ->
                emit(SyncUpdate.Item(step, i + 1, plan.size, "discogs-wantlist"))
                snapshotDao.insert(step.snapshot)
                counter++
            }
            emit(SyncUpdate.Progress(counter, total, "Processing ${plan.size} releases in wantlist..."))
        }

        val publicCollectionFolderId = 0L // 0 = all folders
        collectPlan(DiscogsSyncPlanner.collectionPages(publicCollectionFolderId, total) { api.getCollectionPage(username, it, 1) }).collect { plan ->
            telemetry.info(Platform.Discogs.tag) { "Processing ${plan.size} releases in collection..." }
            plan.steps.forEachIndexed { i, step ->
                emit(SyncUpdate.Item(step, i + 1, plan.size, "discogs-collection"))
                snapshotDao.insert(step.snapshot)
            }
            counter += plan.size
            emit(SyncUpdate.Progress(counter, total, "Processing ${plan.size} releases in collection..."))
        }
    }

    /** Fetches the full detail record for a single Discogs release id. */
    suspend fun fetchReleaseDetail(id: Long): DiscogsReleaseDetail = api.getReleaseDetails(id)

    private suspend fun readReleaseDetails(id: Long): DiscogsReleaseDetail = fetchReleaseDetail(id)

    /** Looks up the Discogs source row. */
    suspend fun discogsSource(): Source =
        sourceDao.sourceById(trackDao.DISCOGS_SOURCE)
            ?: error("Discogs source not found in DB. Did MIGRATION_5_6 run?")

    private suspend fun fetchUsername(): String = api.fetchUsername()

    /**
     * Reads only what is new in [targets] and emits all bundles at once. Falls back to the
     * whole list when a target is unknown, a read fails, or a target yields no bundle.
     */
    private suspend fun syncNewItems(targets: Set<String>): Flow<SyncUpdate> = flow {
        // Repeats the name check so a direct call with an empty or unknown set goes straight to
        // the whole list.
        val bundles = if (targets.isNotEmpty() && targets.all { it == "discogs-collection" || it == "discogs-wantlist" }) {
            try {
                val source = discogsSource()
                val username = fetchUsername()
                val read = ArrayList<PlatformSnapshotBundle>()
                for (target in targets) {
                    // A target that yields no bundle stops the loop early. The size check below
                    // then turns the partial result into the whole-list fallback.
                    read += (if (target == "discogs-collection") syncCollection(source, username) else syncWantlist(source, username))
                        ?: break
                }
                if (read.size == targets.size) read else null
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                telemetry.warn("DiscogsSyncProcessor") { "Discogs new-items read failed, reading the whole list: ${e.message}" }
                null
            }
        } else {
            null
        }
        if (bundles == null) {
            emitAll(syncWholeLibrary(targets))
        } else {
            telemetry.info("DiscogsSyncProcessor") { "Discogs: read only what is new in ${targets.joinToString()}" }
            // This path emits one Success carrying every bundle, with no Item or Progress updates.
            emit(SyncUpdate.Success(bundles))
        }
    }

    /**
     * Reads and persists one target, returning its bundle, or null when nothing was read.
     */
    private suspend fun syncCollection(source: Source, username: String): PlatformSnapshotBundle? =
        collectPlan(DiscogsSyncPlanner.collectionPages(0, 0) { api.getCollectionPage(username, it, 1) }).lastOrNull()
            ?.also { plan -> snapshotDao.insert(plan.snapshot) }
            ?.let { bundleFor(acquisitions = listOfNotNull(it.acquisition)) }

    private suspend fun syncWantlist(source: Source, username: String): PlatformSnapshotBundle? =
        collectPlan(DiscogsSyncPlanner.wantlistPages(0) { api.getWantlistPage(username, it, 1) }).lastOrNull()
            ?.also { plan ->
                plan.steps.forEach { snapshotDao.insert(it.snapshot) }
            }
            ?.let { bundleFor(canonicals = it.canonicals) }
}
