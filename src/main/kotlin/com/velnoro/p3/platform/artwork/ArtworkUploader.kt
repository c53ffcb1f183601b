package com.velnoro.p3.platform.artwork

import com.velnoro.p3.platform.artwork.upload.ArtworkData

/** Where cover art is backed up: returns the media key of each stored artwork, keyed by its sha256. */
interface ArtworkUploader {
    suspend fun backupArtwork(artworks: List<ArtworkData>): Result<Map<String, String>>

    /** No backend to back up to: every backup fails, and nothing is stored. */
    object Unavailable : ArtworkUploader {
        override suspend fun backupArtwork(artworks: List<ArtworkData>): Result<Map<String, String>> =
            Result.failure(IllegalStateException("Artwork backup is unavailable"))
    }
}
