/*
 * Finds Bandcamp source tracks that still lack BPM or key and writes analysis results back to
 * them. The lookup asks the source-track DAO for candidate rows, optionally narrowed to one
 * source. It works out which fields are missing from both the parent and the source track, and
 * drops rows with nothing missing. The write path updates the source track, then the parent track,
 * inside one immediate transaction on the writer connection.
 */
package com.velnoro.p3.data.room.operations

import androidx.room3.immediateTransaction

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.useWriterConnection
import com.velnoro.p3.data.room.daos.SourceTrackDao
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.domain.analysis.AudioAnalysisField
import com.velnoro.p3.domain.analysis.TrackAudioAnalysisCandidate

class TrackAudioAnalysisOperations(
    private val database: AppDatabase,
    private val sourceTrackDao: SourceTrackDao,
    private val trackDao: TrackDao,
) {
    /**
     * With no source given, sourceId is passed as null; the query's results are then narrowed only
     * by source type, entity type and the streaming URL key.
     */
    suspend fun findEligibleBandcampAudioAnalysisCandidates(
        source: Source.Bandcamp? = null,
    ): List<TrackAudioAnalysisCandidate> =
        sourceTrackDao
            .findEligibleBandcampAudioAnalysisCandidates(
                sourceType = SourceTypeEntity.Bandcamp,
                entityType = MetadataEntityType.Track,
                streamingUrlKey = "streaming_url",
                sourceId = source?.id,
            )
            .map { row ->
                TrackAudioAnalysisCandidate(
                    parentTrackId = row.parentTrackId,
                    sourceTrackId = row.sourceTrackId,
                    idAtSource = row.idAtSource,
                    audioUrl = row.audioUrl,
                    parentBpm = row.parentBpm,
                    parentKey = row.parentKey,
                    sourceBpm = row.sourceBpm,
                    sourceKey = row.sourceKey,
                    missingFields = buildSet {
                        // BPM and key each count as missing only when neither the parent nor the
                        // source track has one; an empty key counts as missing, as in the query.
                        if (row.parentBpm == null && row.sourceBpm == null) {
                            add(AudioAnalysisField.BPM)
                        }
                        if (row.parentKey.isNullOrEmpty() && row.sourceKey.isNullOrEmpty()) {
                            add(AudioAnalysisField.KEY)
                        }
                    },
                )
            }
            .filter { it.missingFields.isNotEmpty() }

    /**
     * Returns true when either the source-track update or the parent refresh changed a row. For
     * example, 0 source rows and 1 parent row gives true.
     */
    suspend fun fillMissingSourceTrackAudioAnalysis(
        sourceTrackId: Long,
        bpm: Float?,
        key: String?,
    ): Boolean = database.useWriterConnection { transactor ->
        transactor.immediateTransaction {
            val sourceChanged = sourceTrackDao.fillMissingAudioAnalysis(
                sourceTrackId = sourceTrackId,
                bpm = bpm,
                key = key,
            )

            // A source track with no parent skips the parent step, so the result depends on the
            // source update alone.
            val parentTrackId = sourceTrackDao.getParentTrackId(sourceTrackId)
                ?: return@immediateTransaction sourceChanged > 0
            // Runs in the same transaction as the source update, so the parent never sees a
            // half-applied write.
            val parentChanged = trackDao.refreshMissingAudioAnalysisDisplay(parentTrackId)

            sourceChanged > 0 || parentChanged > 0
        }
    }
}
