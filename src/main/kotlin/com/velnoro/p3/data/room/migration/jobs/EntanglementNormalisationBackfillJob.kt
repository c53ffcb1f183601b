/*
 * Backfills normalised matching keys in two passes, track titles first and then track artist
 * names. Each pass asks the DAO for up to CHUNK_SIZE rows that still need a key, computes each key
 * with normalizeText and writes the chunk back. It repeats until the DAO returns nothing or a
 * whole chunk yields only empty keys. Each pass keeps its own counters and logs them once it
 * finishes.
 */
package com.velnoro.p3.data.room.migration.jobs

import com.velnoro.p3.data.room.daos.PostMigrationDao
import com.velnoro.p3.data.room.migration.PostMigrationJob
import com.velnoro.p3.data.room.migration.ProgressSink
import com.velnoro.domain.merge.normalizeText
import com.velnoro.p3.logging.Logger2

/**
 * Rebuilds the normalised matching keys of track titles and track artist names with
 * [normalizeText], working through the rows the DAO reports as needing it in chunks of
 * [CHUNK_SIZE].
 */
class EntanglementNormalisationBackfillJob(
    private val postMigrationDao: PostMigrationDao,
) : PostMigrationJob {

    override val key: String = "post_migration.entanglement_normalisation_backfill_v1"
    override val label: String = "Optimizing track matching…"

    /**
     * Progress carries only a phase message: the job never fetches a total row count, so there is
     * no fraction to report.
     */
    override suspend fun run(progress: ProgressSink) {
        progress.update(message = "Normalising track titles…", progress = null)
        val titleStats = backfillTitleNorms()
        logger.info(TAG) {
            "Title norm backfill done: chunks=${titleStats.chunks}, " +
                "rowsUpdated=${titleStats.rowsUpdated}, residualEmpty=${titleStats.residualEmpty}"
        }

        progress.update(message = "Normalising artist names…", progress = null)
        val artistStats = backfillArtistNameNorms()
        logger.info(TAG) {
            "Artist name norm backfill done: chunks=${artistStats.chunks}, " +
                "rowsUpdated=${artistStats.rowsUpdated}, residualEmpty=${artistStats.residualEmpty}"
        }
    }

    private suspend fun backfillTitleNorms(): ChunkStats {
        var chunks = 0
        var rowsUpdated = 0L
        var residualEmpty = 0L
        while (true) {
            // The loop ends only through the two returns below, so it relies on rows written by
            // the previous chunk no longer being selected here.
            val candidates = postMigrationDao.selectTracksNeedingTitleNormBackfill(CHUNK_SIZE)
            if (candidates.isEmpty()) {
                return ChunkStats(chunks, rowsUpdated, residualEmpty)
            }
            val rows = candidates.map { row ->
                Pair(row.trackId, normalizeText(row.title))
            }
            // Rows with an empty key are still passed to the write; they are only counted apart.
            // For example, a chunk of 500 with 3 blank keys adds 497 to rowsUpdated and 3 to
            // residualEmpty.
            val nonEmpty = rows.count { it.second.isNotEmpty() }
            if (nonEmpty == 0) {
                // Nothing in this chunk normalises to a non-empty key; stop instead of
                // selecting the same rows again.
                return ChunkStats(chunks, rowsUpdated, residualEmpty + candidates.size)
            }
            postMigrationDao.applyTrackTitleNormChunk(rows)
            rowsUpdated += nonEmpty
            residualEmpty += (candidates.size - nonEmpty)
            chunks++
        }
    }

    private suspend fun backfillArtistNameNorms(): ChunkStats {
        var chunks = 0
        var rowsUpdated = 0L
        var residualEmpty = 0L
        while (true) {
            val candidates = postMigrationDao.selectTrackArtistsNeedingNormBackfill(CHUNK_SIZE)
            if (candidates.isEmpty()) {
                return ChunkStats(chunks, rowsUpdated, residualEmpty)
            }
            // The original artist name is passed along with the track id and its key in each
            // written row.
            val rows = candidates.map { row ->
                Triple(row.trackId, row.artistName, normalizeText(row.artistName))
            }
            val nonEmpty = rows.count { it.third.isNotEmpty() }
            // This is the same stop rule as for titles, so a chunk of only empty keys is never
            // selected again in a loop.
            if (nonEmpty == 0) {
                return ChunkStats(chunks, rowsUpdated, residualEmpty + candidates.size)
            }
            postMigrationDao.applyTrackArtistNormChunk(rows)
            rowsUpdated += nonEmpty
            residualEmpty += (candidates.size - nonEmpty)
            chunks++
        }
    }

    /**
     * Per-pass totals, used only for the completion log line.
     */
    private data class ChunkStats(
        val chunks: Int,
        val rowsUpdated: Long,
        val residualEmpty: Long,
    )

    companion object {
        /**
         * This is the upper bound passed to each select; a returned list may be shorter.
         */
        const val CHUNK_SIZE = 500

        private const val TAG = "EntanglementNormalisationBackfillJob"

        /**
         * The getter calls Logger2.instance() on every access instead of storing the result.
         */
        private val logger: Logger2
            get() = Logger2.instance()
    }
}
