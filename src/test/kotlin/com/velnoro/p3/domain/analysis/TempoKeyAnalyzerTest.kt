/*
 * Tests TempoKeyAnalyzer on WAV files it synthesises in a temp folder. A steady click must read as
 * 120 BPM and a chord cadence as key C, and only the requested fields are filled. Bad input must
 * give a FAILED or NO_RESULT status rather than throw. A third test builds a ProgramGraph with its
 * own data folder to check which track rows TrackRepository offers for analysis. Requests go
 * through a helper that fixes both track ids to 1 and the trigger to MANUAL. Audio comes from a
 * helper that samples a signal function into 16-bit mono PCM.
 */
package com.velnoro.p3.domain.analysis

import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.useWriterConnection
import com.velnoro.testing.ProgramGraph
import io.ktor.client.engine.mock.respondError
import io.ktor.http.HttpStatusCode
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Path
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TempoKeyAnalyzerTest {
    @TempDir
    lateinit var dir: Path

    // As analysisServiceModule binds it.
    private val analyzer: AudioAnalyzer = TempoKeyAnalyzer()

    @Test
    fun `a click track at 120 BPM reads as 120 BPM, and a C major cadence as C`() = runBlocking {
        // A 1 kHz click every half second for 30 s.
        val clicks = wav("clicks.wav", 30.0) { t ->
            val sinceBeat = t % 0.5
            // t % 0.5 restarts a 1 kHz burst every half second, which is 2 beats a second or 120
            // BPM. Each burst decays by exp(-150·s) and is cut off after 30 ms.
            if (sinceBeat < 0.03) 0.8 * sin(2 * PI * 1000 * t) * exp(-sinceBeat * 150) else 0.0
        }
        val tempo = assertNotNull(analyzer.analyze(request(clicks, setOf(AudioAnalysisField.BPM))))
        assertEquals(AudioAnalysisResultStatus.SUCCESS, tempo.status)
        // Allows a tolerance of 1 BPM either side of 120.
        assertTrue(abs(assertNotNull(tempo.bpm) - 120f) <= 1f, "BPM ${tempo.bpm}")
        assertNull(tempo.key, "only the BPM was asked for")

        // C–F–G–C triads, two seconds each.
        val chords = listOf(listOf(60, 64, 67), listOf(65, 69, 72), listOf(67, 71, 74), listOf(60, 64, 67))
        // (t / 2) picks the chord for each two-second span, and coerceAtMost(3) keeps the index
        // within the four chords. Each note is a sine at 440·2^((n−69)/12) Hz, so note 60 gives
        // about 261.6 Hz. Three notes at 0.25 each peak at 0.75.
        val cadence = wav("cadence.wav", 8.0) { t ->
            chords[(t / 2).toInt().coerceAtMost(3)].sumOf { note -> 0.25 * sin(2 * PI * 440.0 * 2.0.pow((note - 69) / 12.0) * t) }
        }
        val key = assertNotNull(analyzer.analyze(request(cadence, setOf(AudioAnalysisField.KEY))))
        assertEquals(AudioAnalysisResultStatus.SUCCESS, key.status)
        assertEquals("C", key.key)
    }

    @Test
    fun `a missing file, a file that is no audio and a request for no field fail with a reason`() = runBlocking {
        // A path that does not exist fails with a reason starting 'Unsupported audio URL'.
        val missing = assertNotNull(analyzer.analyze(request(File(dir.toFile(), "none.wav"), setOf(AudioAnalysisField.BPM))))
        assertEquals(AudioAnalysisResultStatus.FAILED, missing.status)
        assertTrue(missing.failureReason!!.startsWith("Unsupported audio URL"))

        // A text file with a .wav name, so the extension alone does not make it audio.
        val text = File(dir.toFile(), "notes.wav").apply { writeText("not audio at all, just some words") }
        val garbled = assertNotNull(analyzer.analyze(request(text, setOf(AudioAnalysisField.BPM))))
        assertEquals(AudioAnalysisResultStatus.FAILED, garbled.status)
        assertNotNull(garbled.failureReason)

        // An empty field set gives NO_RESULT rather than FAILED, even for the unreadable file.
        val nothing = assertNotNull(analyzer.analyze(request(text, emptySet())))
        assertEquals(AudioAnalysisResultStatus.NO_RESULT, nothing.status)
        assertTrue(text.exists(), "a file of the user is never deleted")
    }

    @Test
    fun `a Bandcamp track that has a BPM but no key is picked for key analysis`() =
        ProgramGraph(File(dir.toFile(), "data")) { respondError(HttpStatusCode.NotFound) }.use { graph ->
            val tracks = graph.koin.get<TrackRepository>()
            runBlocking {
                // A fresh database has no candidates.
                assertEquals(emptyList(), tracks.findEligibleBandcampAudioAnalysisCandidates())
                // Raw SQL on the writer connection inserts three rows. The first is a track with
                // BPM 124.0, and the second is its source row with the same BPM and an empty
                // key_note. The third is a streaming_url metadata entry keyed by the source's
                // id_at_source '555'.
                graph.koin.get<AppDatabase>().useWriterConnection { db ->
                    listOf(
                        "INSERT INTO tracks (track_id, title, bpm) VALUES (1, 'Tide', 124.0)",
                        """INSERT INTO source_tracks (id, parent_track_id, source_type, source_id, id_at_source, bpm, key_note, created_at, updated_at)
                            VALUES (1, 1, 'Bandcamp', 0, '555', 124.0, '', 0, 0)""",
                        """INSERT INTO entity_metadata (entity_id, entity_type, source, source_id, meta_key, meta_value)
                            VALUES ('555', 'Track', 'Bandcamp', 0, 'streaming_url', 'https://example.org/tide.mp3')""",
                    ).forEach { sql -> db.usePrepared(sql) { it.step() } }
                }
                // Exactly one candidate comes back, missing only KEY. Its BPM counts as present
                // and its empty key_note as absent.
                assertEquals(listOf(setOf(AudioAnalysisField.KEY)), tracks.findEligibleBandcampAudioAnalysisCandidates().map { it.missingFields })
            }
        }

    private fun request(file: File, fields: Set<AudioAnalysisField>) = AudioAnalysisRequest(
        audioUrl = file.absolutePath,
        parentTrackId = 1L,
        sourceTrackId = 1L,
        requestedFields = fields,
        trigger = TrackAudioAnalysisTrigger.MANUAL,
    )

    /** A mono 16-bit 44.1 kHz WAV of [seconds] of [signal] (values in -1..1). */
    private fun wav(name: String, seconds: Double, signal: (Double) -> Double): File {
        val rate = 44_100f
        // For 30 s at 44 100 Hz this is 1 323 000 frames, two bytes each.
        val frames = (seconds * rate).toInt()
        val bytes = ByteArray(frames * 2)
        for (i in 0 until frames) {
            // Clamping first keeps the scaled sample within Short's range, so 1.0 maps to 32767
            // and -1.0 to -32767.
            val value = (signal(i / rate.toDouble()).coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt()
            // Writes the low byte first, then the high byte, which matches bigEndian = false
            // below.
            bytes[2 * i] = value.toByte()
            bytes[2 * i + 1] = (value shr 8).toByte()
        }
        // The format is 44.1 kHz, 16 bits, one channel, signed and little-endian.
        val format = AudioFormat(rate, 16, 1, true, false)
        val file = File(dir.toFile(), name)
        // The frame count bounds the stream, and AudioSystem adds the WAVE header.
        AudioSystem.write(AudioInputStream(ByteArrayInputStream(bytes), format, frames.toLong()), AudioFileFormat.Type.WAVE, file)
        return file
    }
}
