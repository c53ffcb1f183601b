/*
 * Checks that SoundAnalysisService analyses a track imported after it has gone idle. The test
 * starts a ProgramGraph whose HTTP engine answers 404. It turns on audio fingerprints, adds a
 * local folder holding one generated tone and syncs it. It then builds the service by hand on a
 * virtual-time scope. The test waits for one analysed track, writes and syncs a second tone, and
 * waits for the count to reach two.
 */
package com.velnoro.domain.sound

import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.app.platform.features.DevOptionsFlagStore
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.p3.di.PreviewUrlLookup
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import java.io.ByteArrayInputStream
import java.io.File
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The background sound analysis over the program's graph. */
class SoundAnalysisServiceTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `a track imported after the analysis went idle is analysed at the next session`() = runBlocking {
        val music = File(dir, "music").apply { mkdirs() }
        tone(File(music, "a.wav"), 440.0)
        // `use` closes the graph when the block ends, even if a wait times out.
        ProgramGraph(File(dir, "data")) { respondError(HttpStatusCode.NotFound) }.use { graph ->
            val koin = graph.koin
            // Fingerprints need no sound model.
            koin.get<DevOptionsFlagStore>().setAudioFingerprintsOverride(true)
            // Suspends until the flag state reflects the override, so the service sees
            // fingerprints enabled when it starts.
            koin.get<DevOptionsFlagStateSource>().audioFingerprintsEnabled.first { it }
            val folder = koin.get<SourceRepository>().createLocalFolder("Music", music.path).getOrNull()!!
            koin.get<BackgroundSyncService>().syncFile(folder, null)
            // As AppModules2 builds it, on a scope of virtual time so that the session timeout passes at once.
            val scheduler = TestCoroutineScheduler()
            val service = SoundAnalysisService(
                koin.get(), koin.get(), PreviewUrlLookup(koin.get()), koin.get(), koin.get(), koin.get(), koin.get(),
                koin.get(), koin.get(), CoroutineScope(StandardTestDispatcher(scheduler)), koin.get(), 1,
            )
            // advanceUntilIdle runs every task due on the virtual clock. The 20 ms real delay
            // gives work on other dispatchers time to finish before the count is checked again.
            // The 30 s limit is real time.
            suspend fun runUntil(analysed: Int) = withTimeout(30_000) {
                while (service.state.value.analyzedCount < analysed) { scheduler.advanceUntilIdle(); delay(20) }
            }
            service.start()
            runUntil(1)

            tone(File(music, "b.wav"), 660.0)
            koin.get<BackgroundSyncService>().syncFile(folder, null)
            runUntil(2)
        }
    }

    /** 2 s of a sine at [hertz], as mono 16-bit WAV. */
    private fun tone(file: File, hertz: Double) {
        // 2 s × 22 050 Hz = 44 100 frames, at two bytes per frame 88 200 bytes.
        val frames = 2 * 22_050
        val bytes = ByteArray(frames * 2)
        for (i in 0 until frames) {
            // i / 22 050 is the time in seconds. An amplitude of 8 000 stays well inside the
            // 16-bit range.
            val sample = (8_000 * sin(2 * PI * hertz * i / 22_050)).toInt()
            // Low byte first, then high byte, to match the little-endian AudioFormat below.
            bytes[2 * i] = sample.toByte()
            bytes[2 * i + 1] = (sample shr 8).toByte()
        }
        val stream = AudioInputStream(ByteArrayInputStream(bytes), AudioFormat(22_050f, 16, 1, true, false), frames.toLong())
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file)
    }
}
