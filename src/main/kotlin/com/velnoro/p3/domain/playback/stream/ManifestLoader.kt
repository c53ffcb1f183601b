package com.velnoro.p3.domain.playback.stream

import com.velnoro.p3.platform.tidal.models.TidalManifestType
import com.velnoro.p3.platform.tidal.models.TidalTrackManifest

/**
 * Fetches a [TidalTrackManifest] for a given stream id and manifest type.
 */
interface ManifestLoader {
    /**
     * Suspends, and the return type is non-null, so a failed load can only surface as a thrown
     * exception.
     */
    suspend fun loadManifest(id: String, manifestType: TidalManifestType): TidalTrackManifest
}
