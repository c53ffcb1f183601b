/*
 * Runs FingerprintRepository against a Room FingerprintDatabase in a temp file, using a
 * fingerprint extracted from a synthetic signal. One test saves and reads a print, counts failures
 * and reads states per track and in bulk. It then stores a match between two tracks. The order of
 * the steps matters because each builds on the rows left by the one before.
 */
package com.velnoro.p3.domain.fingerprint

import androidx.room3.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.velnoro.app.data.fingerprint.FingerprintDatabase
import com.velnoro.app.data.fingerprint.FingerprintDatabaseConstructor
import com.velnoro.domain.sound.AnalysisState
import com.velnoro.domain.sound.SoundAudioKind
import java.io.File
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FingerprintRepositoryTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `fingerprints, failures and matches are kept in the fingerprint database by its rules`() = runBlocking {
        // As FingerprintDatabaseFactory builds it, on a file of the test.
        val database = Room.databaseBuilder<FingerprintDatabase>(
            name = File(dir, "fingerprints.db").path,
            factory = { FingerprintDatabaseConstructor.initialize() },
        ).setDriver(BundledSQLiteDriver()).setQueryCoroutineContext(Dispatchers.IO).build()
        val repository = FingerprintRepository(database.dao(), Clock.System)
        // Four seconds of a rising two-tone signal at 16 kHz.
        val print = FingerprintExtractor.extract(FloatArray(64_000) { i ->
            val t = i / 16_000.0
            (0.4 * sin(2 * PI * (300 + 200 * t) * t) + 0.3 * sin(2 * PI * (1_200 - 150 * t) * t)).toFloat()
        })

        // Track 7 is saved as a FILE print, so its state reads Analyzed with 0 failures.
        repository.saveFingerprint(7, print, SoundAudioKind.FILE)
        val read = assertNotNull(repository.loadFingerprintBytes(7))
        assertContentEquals(print.peakFrames, read.peakFrames)
        assertContentEquals(print.peakBins64, read.peakBins64)
        assertEquals(print.frameCount, read.frameCount)
        assertEquals(AnalysisState.Analyzed(SoundAudioKind.FILE, 0), repository.loadState(7))

        // Failures count up and keep the last reason, cut to 500 characters; a stored print stays.
        assertEquals(1, repository.recordFailure(8, "x".repeat(600)))
        assertEquals(AnalysisState.Failed(1, "x".repeat(500)), repository.loadState(8))
        assertEquals(2, repository.recordFailure(8, "unreachable"))
        // A failure on track 7 counts 1, but the state stays Analyzed(FILE, 1) and the print stays
        // stored.
        assertEquals(1, repository.recordFailure(7, "a better source failed"))
        // In bulk, track 8 shows its count of 2 with a null reason.
        assertEquals(
            mapOf(7L to AnalysisState.Analyzed(SoundAudioKind.FILE, 1), 8L to AnalysisState.Failed(2, null)),
            repository.loadAllStates(),
        )
        assertNotNull(repository.loadFingerprintBytes(7))
        // A track never seen reads NotAnalyzed.
        assertEquals(AnalysisState.NotAnalyzed, repository.loadState(9))

        // A pair is stored smaller id first, its coverages swapped and its speed inverted, until
        // either track is fingerprinted anew.
        repository.saveMatch(9, 4, AudioMatch(strength = 0.5, coverageA = 0.25, coverageB = 0.75, speed = 2.0))
        // Saved as (9, 4) with coverages 0.25/0.75 and speed 2.0, the match reads back as (4, 9)
        // with 0.75/0.25 and speed 1/2.0 = 0.5. The strength is unchanged.
        assertEquals(mapOf((4L to 9L) to AudioMatch(0.5, 0.75, 0.25, 0.5)), repository.loadAllMatches())
        // Saving a new print for track 9 drops the match it took part in.
        repository.saveFingerprint(9, print, SoundAudioKind.PREVIEW)
        assertEquals(emptyMap(), repository.loadAllMatches())
        database.close()
    }
}
