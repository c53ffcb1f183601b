package com.velnoro.p3.platform.artwork

import com.velnoro.p3.platform.artwork.upload.ArtworkData

/** Where cover art is backed up: returns the media key of each stored artwork, keyed by its sha256. */
interface ArtworkStore {
    suspend fun backupArtwork(artworks: List<ArtworkData>): Result<Map<String, String>>
}
