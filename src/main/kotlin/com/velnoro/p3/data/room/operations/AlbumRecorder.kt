/*
 * Records an album change as an "album" mutation keyed by its sync id, after first recording its
 * cover image with the same deleted flag.
 */
package com.velnoro.p3.data.room.operations

internal class AlbumRecorder(
    private val operations: CollectionSyncCaptureOperations,
    private val deleted: Boolean,
    private val albumId: Long,
) {
    suspend operator fun invoke() {
        // A non-delete goes on only when firstInSweep returns true for this album row, while a
        // delete skips that check.
        if (!deleted && !operations.firstInSweep(CollectionSyncCaptureOperations.SweepRow("album", albumId))) return
        val album = operations.albumById(albumId) ?: return
        if (album.syncId.isBlank()) return
        // Record the cover image along with the album.
        album.albumCoverImageId?.let { imageId -> operations.recordImage(imageId, deleted) }
        operations.recorder.recordMutation(
            "album",
            album.syncId,
            { AlbumPayloadEncoder(operations, album).invoke() },
            deleted,
        )
    }
}
