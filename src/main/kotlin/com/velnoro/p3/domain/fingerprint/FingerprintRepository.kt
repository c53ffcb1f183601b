/*
 * Persists per-track fingerprints, failure counts and pairwise match verdicts through the DAO,
 * treating only rows tagged "landmark-1" as current. Saving a fingerprint resets the failure
 * fields and drops the track's matches. A failure bumps a counter on the same row. Matches are
 * stored with the smaller track id first.
 */
package com.velnoro.p3.domain.fingerprint

import com.velnoro.app.data.fingerprint.AudioFingerprintEntity
import com.velnoro.app.data.fingerprint.AudioMatchEntity
import com.velnoro.app.data.fingerprint.FingerprintDao
import com.velnoro.domain.sound.AnalysisState
import com.velnoro.domain.sound.SoundAudioKind
import kotlin.time.Clock

/**
 * The "landmark-1" tag is written on every saved row and filters every read.
 */
class FingerprintRepository(private val store: FingerprintDao, private val clock: Clock) {
    // Read the analysis state of every track.
    suspend fun loadAllStates() = store.states("landmark-1").associate { it.trackId to when {
        // Rows from states() carry no failure text, so Failed gets null here.
        it.fingerprinted -> AnalysisState.Analyzed(
            findKindByName(it.audioKind),
            it.failureCount)
        else -> AnalysisState.Failed(it.failureCount, null)
    } }

    // Read the analysis state of one track.
    suspend fun loadState(trackId: Long) = loadFingerprint(trackId)?.let {
        // A current row without peaks reports Failed, while an absent or other-version row gives
        // NotAnalyzed.
        if (it.peaks != null)
            AnalysisState.Analyzed(findKindByName(it.audioKind), it.failureCount)
        else AnalysisState.Failed(it.failureCount, it.lastFailure)
    } ?: AnalysisState.NotAnalyzed

    // Read one fingerprint entry.
    suspend fun loadFingerprintBytes(trackId: Long): Fingerprint? =
        loadFingerprint(trackId)?.peaks?.let(FingerprintCodec::decode)

    // Store one fingerprint and clear stale matches for the track.
    suspend fun saveFingerprint(
        trackId: Long, fingerprint: Fingerprint, kind: SoundAudioKind
    ) {
        // Failure count 0 and a null reason clear any earlier failures.
        store.upsert(AudioFingerprintEntity(trackId, "landmark-1",
            kind.name, FingerprintCodec.encode(fingerprint),
            clock.now().toEpochMilliseconds(), 0, null))
        // Matches for this track were computed from the previous peaks.
        store.deleteMatchesOf(trackId)
    }

    // Count one failure and cap the last-failure snippet.
    suspend fun recordFailure(trackId: Long, reason: String): Int {
        val existing = loadFingerprint(trackId)
        // An absent or other-version row counts from zero, so its first failure returns 1.
        val failureCount = (existing?.failureCount ?: 0) + 1
        // Copying keeps any existing peaks and kind, so a fingerprinted track still reads as
        // Analyzed; a new row starts with no kind or peaks.
        store.upsert((existing
            ?: AudioFingerprintEntity(trackId, "landmark-1", null, null, 0, 0, null))
            .copy(updatedAtEpochMs = clock.now().toEpochMilliseconds(),
                failureCount = failureCount, lastFailure = reason.take(500)))
        return failureCount
    }

    // Store pair match.
    suspend fun saveMatch(trackId: Long, trackId2: Long, verdict: AudioMatch) {
        // For trackId 9 and trackId2 4 with speed 2, the row becomes (4, 9) with the coverages
        // swapped and speed 0.5.
        val reversed = trackId > trackId2
        // Storing the smaller id first lets loadAllMatches return each pair once without swapping.
        store.upsertMatch(AudioMatchEntity(minOf(trackId, trackId2), maxOf(trackId, trackId2),
            "landmark-1", verdict.strength,
            if (reversed) verdict.coverageB else verdict.coverageA,
            if (reversed) verdict.coverageA else verdict.coverageB,
            if (reversed) 1f / verdict.speed else verdict.speed,
            clock.now().toEpochMilliseconds()))
    }

    // Read stored verdicts for every pair.
    suspend fun loadAllMatches() =
        store.matches("landmark-1").associate { it.trackIdA to it.trackIdB to toMatchVerdict(it, false) }

    // Read the entry only when it has the current fingerprint version.
    private suspend fun loadFingerprint(trackId: Long) =
        store.get(trackId)?.takeIf { it.version == "landmark-1" }

    // Convert one stored match row.
    private fun toMatchVerdict(storedMatch: AudioMatchEntity, reversed: Boolean) =
        AudioMatch(storedMatch.strength,
            if (reversed) storedMatch.coverageB else storedMatch.coverageA,
            if (reversed) storedMatch.coverageA else storedMatch.coverageB,
            if (reversed) 1f / storedMatch.speed else storedMatch.speed)

    /**
     * A null or unknown name yields null.
     */
    private fun findKindByName(name: String?): SoundAudioKind? =
        SoundAudioKind.entries.find { kind -> kind.name == name }
}
