/*
 * Describes a Spotify CSV header that could not be resolved and turns it into a user-facing
 * message.
 */
package com.velnoro.importer.platform.spotifycsv

data class SpotifyCsvHeaderError(
    val observedHeader: List<String>,
    val missingColumns: List<String>,
) {
    fun message(): String {
        val headerText = observedHeader.joinToString(",")
        // An empty missing-column list falls back to the generic wording.
        return if (missingColumns.isEmpty()) {
            "Unexpected Spotify CSV header: $headerText"
        } else {
            "Missing Spotify CSV columns ${missingColumns.joinToString(", ")} in header: $headerText"
        }
    }
}
