/*
 * Runs SoundAnalyzer on generated WAV melodies and a bundled Ogg resource. It checks that
 * fingerprints of one melody at two sample rates match under FingerprintMatcher2 and a different
 * melody does not. It checks that the Ogg file is decoded to its end. It also checks that a
 * profile is produced only with a model file whose SHA-256 matches the pinned checksum. Each
 * analyzer gets a SoundModelDownloader over a models directory inside the temporary directory.
 */
package com.velnoro.domain.sound

import com.velnoro.p3.domain.fingerprint.AudioVerdict
import com.velnoro.p3.domain.fingerprint.FingerprintMatcher2
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Path
import java.security.MessageDigest
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import com.velnoro.stubs.soundmodel.soundModelBytes
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SoundAnalyzerTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `two copies of one recording fingerprint alike and another recording does not`() = runBlocking {
        // As AppModules2 builds the layout strategy; fingerprints need no model.
        val analyzer: LayoutStrategy = SoundAnalyzer(SoundModelDownloader(File(dir.toFile(), "models")), 1, 1)
        val original = melody("a.wav", seed = 1, rate = 44_100f)
        // The same seed gives the same chords, written at half the sample rate, so only the
        // encoding differs from the original.
        val copy = melody("a-copy.wav", seed = 1, rate = 22_050f)
        val other = melody("b.wav", seed = 2, rate = 44_100f)

        // Each file must analyse successfully with no profile and about 12 s analysed. The list
        // collects the non-null fingerprints that assertNotNull returns.
        val prints = listOf(original, copy, other).map { file ->
            val result = analyzer.analyze(SoundAnalysisRequest(file.absolutePath, SoundAudioKind.FILE, outputs = setOf(SoundAnalysisOutput.FINGERPRINT)))
            val success = assertIs<SoundAnalysisResult.Success>(result)
            assertEquals(null, success.profile, "no profile was asked for")
            // melody always writes 12 s whatever the rate, so 12 ± 0.1 holds at both 44 100 and 22
            // 050 Hz.
            assertTrue(abs(success.analyzedSeconds - 12.0) < 0.1, "${success.analyzedSeconds} s")
            assertNotNull(success.fingerprint)
        }
        val matcher = FingerprintMatcher2.create()
        assertEquals(AudioVerdict.Same, matcher.match(prints[0], prints[1]).toVerdict())
        assertEquals(AudioVerdict.Different, matcher.match(prints[0], prints[2]).toVerdict())
    }

    @Test
    fun `an Ogg Vorbis file is decoded to its end for analysis`() = runBlocking {
        val file = File(javaClass.getResource("/audio/tone.ogg")!!.toURI())
        val analyzer = SoundAnalyzer(SoundModelDownloader(File(dir.toFile(), "models")), 1, 1)
        val result = analyzer.analyze(SoundAnalysisRequest(file.absolutePath, SoundAudioKind.FILE, outputs = setOf(SoundAnalysisOutput.FINGERPRINT)))
        // The resource must decode to 3 s, within 0.05 s.
        assertEquals(3.0, assertIs<SoundAnalysisResult.Success>(result).analyzedSeconds, 0.05)
    }

    @Test
    fun `the profile runs through the ONNX model that matches the pinned checksum, and a mismatched one is unavailable`() = runBlocking {
        val models = File(dir.toFile(), "models").apply { mkdirs() }
        // Written under the file name the downloader looks for.
        val model = File(models, SoundModelDownloader.MODEL_FILE).apply { writeBytes(soundModelBytes()) }
        // Lowercase hex of the file's SHA-256, 64 characters. Pinning it makes the stored model
        // match, so the analyzer can use it without fetching from the URL.
        val sha = MessageDigest.getInstance("SHA-256").digest(model.readBytes()).joinToString("") { "%02x".format(it) }
        val file = melody("a.wav", seed = 1, rate = 44_100f)
        val request = SoundAnalysisRequest(file.absolutePath, SoundAudioKind.FILE, outputs = setOf(SoundAnalysisOutput.PROFILE))

        val analyzer = SoundAnalyzer(SoundModelDownloader(models, "http://localhost:1/model.onnx", sha), 1, 1)
        val success = assertIs<SoundAnalysisResult.Success>(analyzer.analyze(request))
        val profile = assertNotNull(success.profile)
        // The profile vector has 96 values, and a profile's similarity to itself is 1 within 1e-4.
        assertEquals(96, profile.vector.size)
        assertTrue(profile.patchCount > 0)
        assertEquals(1f, profile.similarity(profile), 1e-4f)

        // The same file under another pinned checksum is fetched anew; here nothing answers.
        val pinned = SoundAnalyzer(SoundModelDownloader(models, "http://localhost:1/model.onnx", "0".repeat(64)), 1, 1)
        val unavailable = assertIs<SoundAnalysisResult.Unavailable>(pinned.analyze(request))
        assertTrue(unavailable.modelUnavailable)
        assertTrue(model.exists(), "a failed download leaves the stored model alone")
    }

    /** 12 s of a seeded random melody of two-note chords, as mono 16-bit WAV at [rate]. */
    private fun melody(name: String, seed: Int, rate: Float): File {
        val random = Random(seed)
        // 48 chords of two note numbers, each from 48 to 83, since nextInt(36) returns 0 to 35.
        val notes = List(48) { listOf(48 + random.nextInt(36), 48 + random.nextInt(36)) }
        val frames = (12 * rate).toInt()
        val bytes = ByteArray(frames * 2)
        for (i in 0 until frames) {
            val t = i / rate.toDouble()
            // Each chord lasts 0.25 s, so 48 chords span the 12 s. coerceAtMost keeps the last
            // frames on the final chord.
            val chord = notes[(t / 0.25).toInt().coerceAtMost(notes.size - 1)]
            // Note number n sounds at 440 · 2^((n − 69) / 12) Hz: 69 gives 440 Hz and 81 gives 880
            // Hz. Two notes at 0.3 each peak at 0.6, so the scaled sample fits in a Short.
            val value = chord.sumOf { 0.3 * sin(2 * PI * 440.0 * 2.0.pow((it - 69) / 12.0) * t) }
            val sample = (value * Short.MAX_VALUE).toInt()
            bytes[2 * i] = sample.toByte()
            // Low byte first, then high byte, to match the little-endian AudioFormat.
            bytes[2 * i + 1] = (sample shr 8).toByte()
        }
        val file = File(dir.toFile(), name)
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), AudioFormat(rate, 16, 1, true, false), frames.toLong()), AudioFileFormat.Type.WAVE, file)
        return file
    }
}
