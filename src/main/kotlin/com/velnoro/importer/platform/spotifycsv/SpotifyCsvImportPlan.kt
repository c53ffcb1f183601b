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
    /** `List<trackIdAtSource>` by `listIdAtSource`, each list in the order of the file's rows. */
    val tracksByList: Map<String, List<String>>,
)
