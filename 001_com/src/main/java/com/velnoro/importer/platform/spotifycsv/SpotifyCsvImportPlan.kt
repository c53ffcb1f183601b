package com.velnoro.importer.platform.spotifycsv

/**
 * Outcome of parsing a Spotify CSV: the tracks, the [SpotifyCsvList]s discovered,
 * the track-to-list memberships and the row counters.
 *
 * Callers project each [tracks] entry with [toSourcedTrack], each [lists] entry
 * with [toTag], and use [memberships] as the "which lists does this track belong
 * to" lookup.
 */
data class SpotifyCsvImportPlan(
    val tracks: List<SpotifyCsvTrack>,
    val lists: List<SpotifyCsvList>,
    /**
     * Map of track `idAtSource` → `idAtSource`s of the lists it belongs to.
     */
    val memberships: Map<String, List<String>>,
    val counters: SpotifyCsvImportCounters,
) {
    /**
     * Convenience: invert [memberships] so callers can look up `List<trackIdAtSource>`
     * by `listIdAtSource`.
     */
    val tracksByList: Map<String, List<String>>
        get() {
            // Recomputed on every access, so callers looking it up repeatedly should keep the
            // result. linkedMapOf keeps lists in first-seen order.
            val out = linkedMapOf<String, MutableList<String>>()
            for ((trackId, listIds) in memberships) {
                // For example, memberships {t1: [a, b], t2: [a]} gives {a: [t1, t2], b: [t1]}.
                for (listId in listIds) out.getOrPut(listId) { mutableListOf() }.add(trackId)
            }
            return out
        }
}
