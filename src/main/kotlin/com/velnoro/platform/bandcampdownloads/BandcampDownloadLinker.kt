/*
 * Watches background sync states and links downloaded Bandcamp files when a file source inside the
 * configured root first reaches Completed. `start` launches one collector in the given scope, and
 * the collector keeps the previous state map to spot new completions. Linking lists downloads
 * under the root off the caller's thread, groups them by sale item id and passes each group to the
 * importer. It then uploads a device index tagged with the label's value. `linkDownloads` and
 * `uploadIndex` are public and can also be called directly.
 */
package com.velnoro.platform.bandcampdownloads

import com.velnoro.app.data.file.isWithin
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.sync.SyncEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BandcampDownloadLinker(
    private val syncService: BackgroundSyncService,
    private val linker: BandcampPurchaseImporter,
    private val pathStore: PathSetting,
    private val indexSource: BandcampDownloadGateway,
    private val indexReporter: BandcampDownloadClient,
    private val bandcampIdSource: SyncLabel,
    private val scope: CoroutineScope,
    private val logger: Logger2,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Guards `start`, so later calls return without launching a second collector.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true
        scope.launch {
            syncService.syncStates().collect(StateChangeCollector())
        }
    }

    private inner class StateChangeCollector : FlowCollector<Map<Source, SyncEvent>> {
        /**
         * Starts empty, so on the first emission every Completed file source counts as new.
         */
        private var previous: Map<Source, SyncEvent> = emptyMap()
        override suspend fun emit(value: Map<Source, SyncEvent>) = handleStates(value)

        // Links downloads when a file source inside the sync root newly reaches the completed state
        private suspend fun handleStates(states: Map<Source, SyncEvent>) {
            // Only sources that move into Loaded count, so repeated emissions of an unchanged
            // Completed state do not relink.
            val newFiles = states
                .filter { (source, state) ->
                    source is Source.File &&
                        state is SyncEvent.Completed &&
                        previous[source] !is SyncEvent.Completed
                }
                .keys
                .filterIsInstance<Source.File>()
            // The whole map is kept, so a source that leaves Completed and returns is picked up
            // again.
            previous = states
            // Runs the link pass once per emission, however many qualifying files there are.
            if (newFiles.any { it.isInSyncRoot() }) linkDownloads()
        }
    }

    /**
     * The root is read again on each call, and a null root skips listing but still uploads the
     * index.
     */
    suspend fun linkDownloads() {
        try {
            val rootPath = pathStore.currentValue()
            if (rootPath == null) {
                uploadIndex()  // report index even without a sync root
                return
            }
            val listed = withContext(dispatcher) { indexSource.listDownloads(rootPath) }
            // For example, three files from two releases give two groups, so `importTracks` runs
            // twice.
            val byRelease = listed.groupBy { it.entry.release.saleItemId }
            var totalLinked = 0
            byRelease.values.forEach { group ->
                val paths = group.map { DownloadedFile(it.path, it.entry.trackNumber) }
                // Taking the release from the first entry works because every entry in a group
                // shares the same sale item id.
                val release = group.first().entry.release
                // Adds up the counts returned by the importer, and only a positive total is
                // logged.
                totalLinked += linker.importTracks(rootPath, paths, release)
            }
            if (totalLinked > 0) logger.info(TAG) { describeLinked(totalLinked) }
            uploadIndex()  // report what is now on-device
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.warn(TAG) { describeLinkFailure(e) }
        }
    }

    suspend fun uploadIndex() {
        // Failures other than cancellation are logged and not thrown, so neither call site in
        // linkDownloads can fail at this step.
        runCatching {
            val bandcampUserId = bandcampIdSource.label
            val idx = linker.buildDeviceIndex()
            indexReporter.uploadDeviceIndex(bandcampUserId, idx)
        }.onFailure {
            // `runCatching` also catches `CancellationException`, so it is rethrown here to keep
            // cancellation working.
            if (it is CancellationException) throw it
            logger.warn(TAG) { describeIndexFailure(it) }
        }
    }

    private fun Source.File.isInSyncRoot(): Boolean {
        // With no root set, no file counts as inside the sync root.
        val root = pathStore.currentValue() ?: return false
        return isWithin(rootPath, root)
    }

    private fun describeLinked(count: Int) = "Linked $count downloaded file(s) to Bandcamp"

    private fun describeLinkFailure(throwable: Exception) = "Linking downloads failed: ${throwable::class.simpleName}"

    private fun describeIndexFailure(throwable: Throwable) = "Bandcamp index report failed: ${throwable::class.simpleName}"

    private companion object {
        const val TAG = "BandcampDownloadLinker"
    }
}
