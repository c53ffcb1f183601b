package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.p3.domain.sync.merge.FolderMergeChange
import com.velnoro.p3.platform.sync.SyncEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class CombinedList {
    /**
     * Routes the events of one source fetch to the given handlers and holders.
     * A failed fetch records its message in [errors] and stops the sync; so does
     * a tag that [onTag] rejects.
     */
    internal class SyncEventCollector<T>(
        private val onProgress: suspend (SyncUpdate.Progress) -> Unit,
        private val onTracks: (suspend (List<SourcedTrack>) -> Unit)?,
        private val tagsById: MutableMap<String, PlatformSnapshotBundle>,
        private val onTag: suspend (PlatformSnapshotBundle) -> Boolean,
        private val mergeChanges: Ref.ObjectRef<List<FolderMergeChange>>,
        private val folders: Ref.ObjectRef<List<LibraryFolder>>,
        private val onTagCount: ((Int) -> Unit)?,
        private val pendingVisibilityUpdates: Ref.ObjectRef<List<PendingSourceVisibilityUpdate>>,
        private val errors: MutableList<String>,
        private val source: Source,
        private val failureDetails: Ref.ObjectRef<String>,
    ) : FlowCollector<SyncUpdate> {
        override suspend fun emit(value: SyncUpdate) {
            when (value) {
                is SyncUpdate.Progress -> onProgress(value)
                is SyncUpdate.Tracks -> onTracks?.invoke(value.tracks)
                is SyncUpdate.Bundle -> {
                    // The entry is stored before onTag decides, so a rejected tag stays in
                    // tagsById; a repeated id replaces the earlier entry.
                    tagsById[value.bundle.pendingTag.tagIdAtSource] = value.bundle
                    if (!onTag(value.bundle)) {
                        throw FetchStoppedException()
                    }
                }
                is SyncUpdate.Success -> {
                    // These holders are set before any entry is checked, so they keep the
                    // completed values even when a tag below stops the sync.
                    mergeChanges.element = value.folderChanges
                    folders.element = value.newFolders
                    // The count covers every entry, including any after one that onTag rejects.
                    onTagCount?.invoke(value.bundles.size)
                    pendingVisibilityUpdates.element = value.pendingVisibilityUpdates
                    for (entry in value.bundles) {
                        tagsById[entry.pendingTag.tagIdAtSource] = entry
                        if (!onTag(entry)) {
                            throw FetchStoppedException()
                        }
                    }
                }
                is SyncUpdate.Error -> {
                    errors.add("Error fetching from ${source.type.name}: ${value.message}")
                    // Details are kept beside the message so the caller can read both after the
                    // stop.
                    failureDetails.element = value.errorCode ?: value.message
                    throw FetchStoppedException()
                }
                is SyncUpdate.Unauthorized -> throw FetchAbortedException(value.message)
            }
        }
    }

    /** Keeps only positive counts. */
    internal class TagCountCollector(
        private val counts: MutableMap<String, Int>,
    ) : suspend (String, Int) -> Unit {
        override suspend fun invoke(tagId: String, count: Int) {
            // A zero or negative count leaves any earlier value for that id unchanged.
            if (count > 0) {
                counts[tagId] = count
            }
        }
    }

    /** Resolves a single tag id from the provider and emits the sync of that tag alone. */
    internal class TagSyncFlow(
        private val resolveTagId: suspend (SyncProvider) -> String,
        private val owner: CombinedList,
    ) : suspend (FlowCollector<SyncEvent>) -> Unit {
        override suspend fun invoke(collector: FlowCollector<SyncEvent>) {
            // The provider is looked up on each call, so each collection resolves the id afresh.
            val tagId = resolveTagId(owner.provider())
            collector.emitAll(owner.syncTags(setOf(tagId)))
        }
    }
}
