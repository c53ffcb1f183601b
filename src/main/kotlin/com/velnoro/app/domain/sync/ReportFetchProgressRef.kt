package com.velnoro.app.domain.sync

/**
 * Forwards fetch progress callbacks to [reportFetchProgress] for [progress].
 */
private fun ReportFetchProgressRef(
    progress: PlatformSyncProgress,
): (Int?, Int?, Int?) -> Unit = { done, total, max -> reportFetchProgress(progress, done, total, max) }
