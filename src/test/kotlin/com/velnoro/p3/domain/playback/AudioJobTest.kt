/*
 * Runs the whole program start, with commands read from a string, against WAV tones written into a
 * temporary music folder. start resets the graph, points the database at the test directory and
 * calls runStart, collecting stdout and stderr into buffers that build up over all the starts of
 * one test. Because the database path stays the same, a library imported in one start is still
 * there in the next. tearDown stops the graph and restores the properties the tests set.
 */
package com.velnoro.p3.domain.playback

import com.sun.net.httpserver.HttpServer
import com.velnoro.app.runStart
import com.velnoro.domain.sound.SoundModelDownloader
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.stubs.soundmodel.serveSoundModel
import com.velnoro.stubs.soundmodel.soundModelSha256
import com.velnoro.testing.stopGraph
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Playback, fingerprints and sound similarity from the start, on a folder of WAV files made here (no sound card is needed). */
class AudioJobTest {
    @TempDir
    lateinit var dir: File

    private val out = ByteArrayOutputStream()
    private val err = ByteArrayOutputStream()
    /**
     * Earlier values of the three properties the tests change, captured when the test object is
     * built. tearDown writes them back.
     */
    private val saved = listOf("tangle.db.path", "tangle.sound.model.url", "tangle.sound.model.sha256").associateWith { System.getProperty(it) }
    /**
     * Made on first use, which is the first call to tone or the first read of the path.
     */
    private val music by lazy { File(dir, "music").apply { mkdirs() } }

    @AfterEach
    fun tearDown() {
        stopGraph()
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    private fun start(input: String): Int {
        // Any graph left by an earlier start is stopped first, so each run builds its own graph on
        // the same database file.
        stopGraph()
        System.setProperty("tangle.db.path", File(dir, "tangle.db").path)
        // The input is a newline-separated list of commands, and the returned number is the run's
        // exit code.
        return runStart(emptyList(), input.reader().buffered(), PrintStream(out, true), PrintStream(err, true))
    }

    @Test
    fun `play refuses an unknown track id and a library track whose file is gone, and fetches a URL as a URL`() {
        // The file gets imported and then deleted, so the library holds track 1 with no file
        // behind it.
        tone("a.wav", 440.0, 0.5)
        start("folder-import ${music.path}\n")
        File(music, "a.wav").delete()
        // Every path of this server answers 404.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        try {
            // Three commands in one run: an id with no track, the imported track whose file is
            // gone, and a URL on the local server. Each failure is written to err, and the run
            // ends with exit code 1.
            assertEquals(1, start("play 9\nplay 1\nplay http://127.0.0.1:${server.address.port}/b.wav\n"))
        } finally {
            server.stop(0)
        }
        assertContains(err.toString(), "play failed: No track 9")
        assertContains(err.toString(), "play failed: Track 1: File not found: ${File(music, "a.wav").path}")
        assertContains(err.toString(), "play failed: Unknown: HTTP Error: 404")
    }

    @Test
    fun `similar-tracks ranks the library's tracks by the profiles of the model the settings point at`() {
        val model = serveSoundModel(0)
        // The model URL and its SHA-256 point at the local stub server, so the program downloads
        // the model from there and checks its hash.
        System.setProperty("tangle.sound.model.url", "http://127.0.0.1:${model.address.port}/${SoundModelDownloader.MODEL_FILE}")
        System.setProperty("tangle.sound.model.sha256", soundModelSha256())
        // a and b share a pitch and differ only in level, while c is far higher, so b should rank
        // as nearer to a than c does.
        tone("a.wav", 220.0, 0.5)
        tone("b.wav", 220.0, 0.3)
        tone("c.wav", 3_000.0, 0.5)
        try {
            // The background analysis (started with the program) profiles the tracks asked for first.
            // `similar` compares files apart from the library's profiles, which the run holds by now.
            val files = listOf("b", "c").joinToString(" ") { File(music, "$it.wav").path }
            // On failure, err is shown as the assertion message.
            assertEquals(0, start("folder-import ${music.path}\nflag sound-similarity on\nsimilar-tracks 3\nsimilar-tracks 2\nsimilar-tracks 1\nsimilar $files\n"), err.toString())
        } finally {
            model.stop(0)
        }
        val lines = out.toString().trim().lines()
        // The last line comes from similar. The two lines before it are taken as the ranking
        // printed by similar-tracks 1, with a score in the first column and a track id in the
        // second.
        val nearest = lines.dropLast(1).takeLast(2).map { it.split("\t") }
        assertEquals(listOf("2", "3"), nearest.map { it[1] }, out.toString())
        // Track 2 (b.wav) must score above track 3 (c.wav).
        assertTrue(nearest[0][0].toDouble() > nearest[1][0].toDouble())
        // The second column of the last line is a file path, and only its name is compared.
        assertEquals("c.wav", File(lines.last().split("\t")[1]).name, out.toString())
    }

    /** Four seconds of a sine at [hertz] and [level], as mono 16-bit WAV in the music folder. */
    private fun tone(name: String, hertz: Double, level: Double) {
        // Four seconds at 22,050 frames a second is 88,200 frames, or 176,400 bytes at two bytes a
        // frame.
        val frames = 4 * 22_050
        val bytes = ByteArray(frames * 2)
        for (i in 0 until frames) {
            // A level of 0.5 gives a peak of 0.5 × 32,767, which the toInt truncates to 16,383.
            val sample = (level * Short.MAX_VALUE * sin(2 * PI * hertz * i / 22_050)).toInt()
            // The low byte is written first, to match the little-endian format declared below
            // (signed, 16 bits, one channel).
            bytes[2 * i] = sample.toByte()
            bytes[2 * i + 1] = (sample shr 8).toByte()
        }
        val stream = AudioInputStream(ByteArrayInputStream(bytes), AudioFormat(22_050f, 16, 1, true, false), frames.toLong())
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, File(music, name))
    }
}
