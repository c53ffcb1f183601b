package com.velnoro.domain.sound

import com.velnoro.p3.data.sound.SoundProfileDao
import com.velnoro.p3.data.sound.SoundProfileEntity
import kotlin.time.Clock

class SoundSimilarityRepository(
    private val store: SoundProfileDao,
    private val clock: Clock,
) {
    /** The embedding model the blobs were committed with. Rows stored under any other model
     *  id (including failure rows) are ignored. */
    private val modelId = "discogs-effnet-bsdynamic-1"

    /** Every indexed track's vector, keyed by track id. */
    suspend fun loadVectors(): Map<Long, FloatArray> =
        store.vectors(modelId).associate { it.trackId to VectorCodec.toFloats(it.vector) }

    /** Every tagged or failed track, keyed by track id. */
    suspend fun loadStates(): Map<Long, AnalysisState> =
        store.states(modelId).associate {
            // A row counts as a success only through its analyzed flag. Failed entries get a null
            // reason because these rows carry no failure message.
            it.trackId to
                if (it.analyzed) {
                    AnalysisState.Analyzed(it.audioKind.toAudioKind(), it.failureCount)
                } else {
                    AnalysisState.Failed(it.failureCount, reason = null)
                }
        }

    /** The stored state for one track. */
    suspend fun loadResult(trackId: Long): AnalysisState {
        // A row stored under another model id is reported as NotAnalyzed, as if the track was
        // never attempted.
        val row = store.get(trackId)?.takeIf { it.modelVersion == modelId } ?: return AnalysisState.NotAnalyzed
        // Vector presence separates success from failure. A success keeps its failure count, which
        // becomes the failed-upgrade count.
        return if (row.vector != null) {
            AnalysisState.Analyzed(row.audioKind.toAudioKind(), row.failureCount)
        } else {
            AnalysisState.Failed(row.failureCount, row.lastFailure)
        }
    }

    /** Saves a profile. Which audio basis it represents is taken from the profile itself. */
    suspend fun saveProfile(trackId: Long, profile: SoundEmbeddingProfile) {
        // Throws IllegalArgumentException for a profile from another model, so vectors from
        // different models never share this store.
        require(profile.modelVersion == modelId) { "Profile from ${profile.modelVersion}, store is $modelId" }
        // Saving overwrites any failure row and resets the failure count to 0.
        store.upsert(
            SoundProfileEntity(
                trackId = trackId,
                modelVersion = modelId,
                audioKind = profile.audioKind.name,
                vector = VectorCodec.toBytes(profile.vector),
                patchCount = profile.patchCount,
                updatedAtEpochMs = clock.now().toEpochMilliseconds(),
                failureCount = 0,
                lastFailure = null,
            ),
        )
    }

    /**
     * Records a failed attempt and returns the new failure count. If the track has a committed
     * vector, the count is kept on that row and the vector stays. Otherwise this writes a
     * failure row without a vector.
     */
    suspend fun recordFailure(trackId: Long, reason: String): Int {
        val existing = store.get(trackId)?.takeIf { it.modelVersion == modelId }
        // The count continues only from a row of this model. A row from another model, or no row,
        // restarts it at 1.
        val failures = (existing?.failureCount ?: 0) + 1
        // With no committed vector, a fresh failure row is written. Otherwise copy keeps the
        // vector, audio kind and patch count.
        if (existing == null || existing.vector == null) {
            store.upsert(
                SoundProfileEntity(
                    trackId = trackId,
                    modelVersion = modelId,
                    audioKind = null,
                    vector = null,
                    patchCount = 0,
                    updatedAtEpochMs = clock.now().toEpochMilliseconds(),
                    failureCount = failures,
                    lastFailure = reason.take(MAX_FAILURE_MESSAGE_CHARS),
                ),
            )
        } else {
            store.upsert(
                existing.copy(
                    updatedAtEpochMs = clock.now().toEpochMilliseconds(),
                    failureCount = failures,
                    lastFailure = reason.take(MAX_FAILURE_MESSAGE_CHARS),
                ),
            )
        }
        return failures
    }

    /**
     * Null or unknown names map to null instead of throwing, as valueOf would.
     */
    private fun String?.toAudioKind(): SoundAudioKind? =
        SoundAudioKind.entries.firstOrNull { it.name == this }

    private companion object {
        /** Longest failure reason that is stored. */
        private const val MAX_FAILURE_MESSAGE_CHARS = 500
    }
}
