/*
 * Writes a release's key and track counts into metadata, and later checks fresh counts against the
 * counts recorded on local tracks. Each count check compares with the recorded value when there is
 * one, and otherwise falls back to the size of the local track set.
 */
package com.velnoro.music.platform

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.Source

object ListingMetadata {
    fun toMetadata(release: BandcampRelease): List<Metadata> {
        return listOf(
            Metadata("bandcamp_release", release.key),
            Metadata("bandcamp_listing", release.listingSummary()),
        )
    }

    fun isListingOutdated(
        release: BandcampRelease,
        trackSet: List<EntangledTrack>,
        source: Source,
    ): Boolean {
        // No local tracks means the listing always counts as outdated.
        if (trackSet.isEmpty()) {
            return true
        }
        // Uses the listing from the first track whose source track carries one; the sequence stops
        // there, so later tracks are not parsed.
        val linked =
            trackSet
                .asSequence()
                .mapNotNull { track ->
                    track.findSourceTrack(source)?.getMetadataWithKey("bandcamp_listing")?.let {
                        parseListing(it)
                    }
                }.firstOrNull()
        return hasPublicCountMismatch(release, linked, trackSet) ||
            hasSubsonicCountMismatch(release, linked, trackSet)
    }

    private data class RecordedListing(
        val publicTrackCount: Int?,
        val subsonicTrackCount: Int?,
    )

    private fun hasPublicCountMismatch(
        release: BandcampRelease,
        linked: RecordedListing?,
        trackSet: List<EntangledTrack>,
    ): Boolean {
        val apiCount = release.publicTrackCount
        /**
         * A count the API did not report never causes a mismatch.
         */
        if (apiCount == null) {
            return false
        }
        val recordedCount = linked?.publicTrackCount
        return if (recordedCount != null) {
            apiCount != recordedCount
        } else {
            // Only albums fall back to size: an album reporting 10 with 9 local tracks is
            // outdated, while type "t" is not compared.
            release.type == "a" && trackSet.size != apiCount
        }
    }

    private fun hasSubsonicCountMismatch(
        release: BandcampRelease,
        linked: RecordedListing?,
        trackSet: List<EntangledTrack>,
    ): Boolean {
        val apiCount = release.subsonicTrackCount
        if (apiCount == null) {
            return false
        }
        val recordedCount = linked?.subsonicTrackCount
        return if (recordedCount != null) {
            apiCount != recordedCount
        } else {
            // Only more reported than local counts here: 8 reported with 10 local is fine, 12
            // reported is outdated.
            apiCount > trackSet.size
        }
    }

    // Parses a summary of the form "p=<count>;s=<count>".
    private fun parseListing(value: String): RecordedListing {
        // A segment without '=' becomes its own key, unknown keys are ignored, and "-" or
        // non-numeric values become null, so "p=-;s=4" gives (null, 4).
        val pairs = value.split(';')
        val recordedValues = pairs.associate { part ->
            part.substringBefore('=') to part.substringAfter('=')
        }
        return RecordedListing(
            publicTrackCount = recordedValues["p"]?.toIntOrNull(),
            subsonicTrackCount = recordedValues["s"]?.toIntOrNull(),
        )
    }
}
