/*
 * Writes sync statistics to the log. Merge stats produce one debug summary line, plus an error
 * line for only the most recent error, while any other stats type is logged as a warning.
 */
package com.velnoro.app.domain.sync

import com.velnoro.app.data.file.MergeStats
import com.velnoro.app.data.file.SyncStats
import com.velnoro.p3.logging.Logger2

class SyncStatsLogger(
    private val logger: Logger2 = Logger2.default(),
) {
    fun log(stats: SyncStats) {
        when (stats) {
            is MergeStats -> {
                logger.debug("SyncLogger") { describeStats(stats) }
                // takeLast(1) yields nothing when the error list is empty, so no error line is
                // written then.
                stats.errors.takeLast(1).forEach { error ->
                    logger.error("SyncLogger") { "Last Error: $error" }
                }
            }
            else -> logger.warn("SyncLogger") { describeUnknown(stats) }
        }
    }

    private fun describeStats(stats: MergeStats): String {
        return "[${stats.source}] ${stats.currentActivity} " +
            "(Processed: ${stats.processedCount}/${stats.totalCount}, " +
            "Created: ${stats.createdTags}, " +
            "Deleted: ${stats.deletedTags}, " +
            "Updated: ${stats.updatedTags}, " +
            "Errors: ${stats.errors.size})"
    }

    private fun describeUnknown(stats: SyncStats): String {
        return "Unknown stats type: $stats"
    }

    companion object
}
