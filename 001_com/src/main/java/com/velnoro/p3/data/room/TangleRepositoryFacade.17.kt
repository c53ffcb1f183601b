package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.djlibrary.domain.core.LibraryFolder
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TrackMergeResult
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.domain.sync.collection.DuplicateMerger
import kotlinx.coroutines.flow.Flow

class TangleRepositoryFacade(
    private val collectionMutationRecorder: CollectionMutationRecorder,
) : TrackRepository,
    DuplicateMerger {

    // Folder graph
    override suspend fun replaceLibraryFolders(source: Source, folders: List<LibraryFolder>) {
        // The prior folder list is read before the replace, because afterwards folders dropped
        // from the list can no longer be listed.
        val captureEnabled = collectionMutationRecorder.shouldSkipCapture()
        val before = if (captureEnabled) libraryFolderOps.getLibraryFolders(source) else emptyList()
        libraryFolderOps.replaceLibraryFolders(source, folders)
        if (!captureEnabled) return
        // Folders whose idAtSource is missing from the new list are recorded as deleted, and every
        // new folder is recorded as present. Before {A,B} and new {B,C} records A deleted, then B
        // and C present.
        val afterIds = folders.map { it.idAtSource }.toSet()
        before
            .filter { it.idAtSource !in afterIds }
            .forEach { collectionSyncCaptureOps.recordLibraryFolder(source, it, deleted = true) }
        folders.forEach { collectionSyncCaptureOps.recordLibraryFolder(source, it, deleted = false) }
    }
    override fun observeLibraryFolders(source: Source): Flow<List<LibraryFolder>> = libraryFolderOps.observeLibraryFolders(source)
    override suspend fun getLibraryFolders(source: Source): List<LibraryFolder> = libraryFolderOps.getLibraryFolders(source)
    override suspend fun getPlaylistTagIdsUnderFolder(source: Source, folderIdAtSource: String): List<String> = libraryFolderOps.getPlaylistTagIdsUnderFolder(source, folderIdAtSource)
    override suspend fun getTagIdsUnderFolder(source: Source, folderIdAtSource: String): List<String> = libraryFolderOps.getTagIdsUnderFolder(source, folderIdAtSource)

    // No-op.
    suspend fun sync(data: List<Any>) {}

    // Merge
    override suspend fun mergeTracks(trackIds: List<Long>, primaryTrackId: Long): Either<Marker, TrackMergeResult> {
        return withMergeAliases(listOf(trackIds to primaryTrackId)) {
            // Capture counts the rewrite as succeeded only when it returns Right.
            withTrackGraphRewriteCapture(trackIds, succeeded = Either<Marker, TrackMergeResult>::isRight) {
                rewriteMergedTracks(trackIds, primaryTrackId)
            }
        }
    }

    /**
     * Unlike the other merges, this one runs without the alias and capture wrappers.
     */
    override suspend fun mergeForRestore(trackIds: List<Long>, primaryTrackId: Long): Boolean = trackMergeOps.mergeTracksForRestore(trackIds, primaryTrackId, this).isRight()

    override suspend fun mergeExactDuplicate(duplicateTrackId: Long, survivorTrackId: Long): Boolean {
        val affectedTrackIds = listOf(survivorTrackId, duplicateTrackId)
        return withMergeAliases(listOf(affectedTrackIds to survivorTrackId)) {
            withTrackGraphRewriteCapture(affectedTrackIds, succeeded = { it }) {
                rewriteExactDuplicate(affectedTrackIds, survivorTrackId)
            }
        }
    }

    override suspend fun mergeExactDuplicates(pairs: List<Pair<Long, Long>>): Int {
        // An empty list returns 0 without any alias or capture work.
        if (pairs.isEmpty()) return 0
        val mergeSpecs = pairs.map { (duplicateTrackId, survivorTrackId) ->
            listOf(survivorTrackId, duplicateTrackId) to survivorTrackId
        }
        return withMergeAliases(mergeSpecs) {
            // Capture covers both ids of every pair, and any nonzero merge count counts as
            // success.
            withTrackGraphRewriteCapture(mergeSpecs.flatMap { it.first }, succeeded = { it > 0 }) {
                rewriteExactDuplicates(mergeSpecs)
            }
        }
    }

}
