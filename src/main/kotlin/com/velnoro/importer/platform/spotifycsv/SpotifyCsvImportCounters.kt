package com.velnoro.importer.platform.spotifycsv

/**
 * Counters reported back to the caller so the UI can show a summary line.
 */
data class SpotifyCsvImportCounters(
    val physicalRecordCount: Int = 0,
    val totalRows: Int = 0,
    val trackRows: Int = 0,
    val albumRowsSkipped: Int = 0,
    val artistRowsSkipped: Int = 0,
    val unknownTypeRowsSkipped: Int = 0,
    val emptyListNameRowsSkipped: Int = 0,
    val malformedRowsRejected: Int = 0,
    val invalidTrackIdRowsRejected: Int = 0,
    val isrcValuesDropped: Int = 0,
    val duplicateMembershipsCollapsed: Int = 0,
)
