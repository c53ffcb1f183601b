/*
 * Checks audio decoding and the player against files made in the test or taken from test
 * resources. WAV files come from javax.sound.sampled, and FLAC files are written bit by bit with
 * the Bits writer and the two CRC helpers, following the FLAC format. Both are decoded through
 * AudioSources and compared sample by sample against the same sine, from the start and from a
 * seek. MP3 and Ogg come from resources and are checked only for length and sound. Two player
 * tests load a missing file and an unresponsive server through CrossSourceCombiner.
 */
package com.velnoro.p3.domain.playback.audio

import com.velnoro.p3.domain.playback.core.CrossSourceCombiner
import com.velnoro.p3.domain.playback.core.PlayerCore
import com.velnoro.p3.domain.playback.core.PlayerLoadFailureClassification
import com.velnoro.p3.domain.playback.core.PlayerLoadOutcome
import com.velnoro.p3.domain.playback.core.PlayerStatus
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class AudioSourcesTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The 123 extra frames make the length no multiple of 4096: 132,423 samples split into 32 full
     * FLAC blocks and a last block of 1,351, which exercises the short-block header.
     */
    private val frames = 3 * 44_100 + 123
    /**
     * A 440 Hz sine with a peak of 12,000, held as the reference that every decode is compared
     * with.
     */
    private val samples = ShortArray(frames) { i -> (12_000 * sin(2 * PI * 440 * i / 44_100.0)).toInt().toShort() }

    @Test
    fun `WAV and FLAC files made here decode to PCM of their length and samples, also from a seek`() {
        val wav = writeWav(File(dir.toFile(), "tone.wav"))
        val flac = writeFlac(File(dir.toFile(), "tone.flac"))
        // A WAV named as MP3 is told by its header.
        val misnamed = writeWav(File(dir.toFile(), "tone.mp3"))

        for (file in listOf(wav, flac, misnamed)) {
            AudioSources.open(file).use { source ->
                assertEquals(frames.toLong(), source.frameLength, file.name)
                assertEquals(16, source.format.sampleSizeInBits)
                assertContentEquals(samples, source.openAt(0).use { pcm(it.readAllBytes()) }, file.name)
                // From a seek into the second FLAC frame, the rest of the track follows.
                val from = 5_000
                // 5,000 falls in the second 4096-sample FLAC block, so the decoder has to start
                // inside a block and drop its first 904 samples.
                assertContentEquals(samples.copyOfRange(from, frames), source.openAt(from.toLong()).use { pcm(it.readAllBytes()) }, file.name)
            }
        }
    }

    @Test
    fun `MP3 and Ogg Vorbis files made here decode to PCM of about their length`() {
        for (name in listOf("tone.mp3", "tone.ogg")) {
            AudioSources.open(File(javaClass.getResource("/audio/$name")!!.toURI())).use { source ->
                val seconds = source.frameLength / source.format.frameRate
                assertTrue(seconds in 2.9..3.2, "$name: $seconds s")
                // Any sample above 8,000 shows that real sound was decoded rather than silence.
                assertTrue(pcm(source.openAt(0).use { it.readAllBytes() }).any { it > 8_000 }, "$name is silent")
            }
        }
    }

    @Test
    fun `every sample of an Ogg Vorbis file of small pages is decoded, to the end its last page gives`() {
        // 3 s of a quiet stereo tone (oggenc -q -1): many pages of a few hundred bytes.
        AudioSources.open(File(javaClass.getResource("/audio/quiet-stereo.ogg")!!.toURI())).use { source ->
            assertEquals(3L * 44_100, source.frameLength)
            val samples = pcm(source.openAt(0).use { it.readAllBytes() })
            // The stream is stereo and interleaved, so every frame yields two shorts.
            assertEquals(3 * 44_100 * 2, samples.size)
            // Checks that decoding reaches the last page by requiring sound in the final 44,100
            // samples.
            assertTrue(samples.takeLast(44_100).any { it > 1_000 }, "the last second is silent")
        }
    }

    @Test
    fun `the player reports a missing file as missing and leaves no track loaded`() = runBlocking {
        // As PlaybackCoreModule binds it.
        val player: PlayerCore = CrossSourceCombiner()
        // autoplay is requested, yet a failed load must not leave the player able to play.
        val outcome = player.load(File(dir.toFile(), "gone.wav").absolutePath, autoplay = true)
        assertIs<PlayerLoadOutcome.Failure>(outcome)
        assertEquals(PlayerLoadFailureClassification.FileMissing, outcome.classification)
        assertEquals(PlayerStatus.ERROR, player.state.value.status)
        // play after a failed load leaves the status at ERROR instead of starting anything.
        player.play()
        assertEquals(PlayerStatus.ERROR, player.state.value.status)
    }

    @Test
    fun `the player gives up on a server that takes the connection but never answers`() {
        // The listening socket queues the connection and never sends a byte.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val load = CompletableFuture.supplyAsync {
                // load runs on another thread so that the test can put a limit on the wait.
                runBlocking { CrossSourceCombiner().load("http://127.0.0.1:${server.localPort}/a.wav", autoplay = false) }
            }
            // load has to return a Failure by itself within 60 s. If it does not, get throws a
            // TimeoutException and the test fails.
            assertIs<PlayerLoadOutcome.Failure>(load.get(60, TimeUnit.SECONDS))
        }
    }

    /**
     * Reads little-endian 16-bit samples. The low byte is masked to 0 to 255, and the high byte
     * keeps its sign through shl 8. For bytes E0 2E the result is 0x2EE0, or 12,000.
     */
    private fun pcm(bytes: ByteArray) = ShortArray(bytes.size / 2) { i ->
        ((bytes[2 * i].toInt() and 0xFF) or (bytes[2 * i + 1].toInt() shl 8)).toShort()
    }

    private fun writeWav(file: File): File {
        val bytes = ByteArray(frames * 2)
        // Writes the reference samples low byte first, to match the little-endian AudioFormat
        // below.
        samples.forEachIndexed { i, s -> bytes[2 * i] = s.toByte(); bytes[2 * i + 1] = (s.toInt() shr 8).toByte() }
        val stream = AudioInputStream(ByteArrayInputStream(bytes), AudioFormat(44_100f, 16, 1, true, false), frames.toLong())
        AudioSystem.write(stream, AudioFileFormat.Type.WAVE, file)
        return file
    }

    /** A mono 16-bit 44.1 kHz FLAC of [samples] in 4096-sample frames of verbatim subframes. */
    private fun writeFlac(file: File): File {
        val out = ByteArrayOutputStream()
        // The FLAC stream marker, then the header of the one metadata block: last-block flag set,
        // type 0 (STREAMINFO), length 34.
        out.write("fLaC".toByteArray())
        out.write(byteArrayOf(0x80.toByte(), 0, 0, 34))
        val info = Bits()
        // The STREAMINFO fields add up to 16 + 16 + 24 + 24 + 20 + 3 + 5 + 36 = 144 bits, or 18
        // bytes, and the 16 zero bytes below fill it out to the 34 declared. Block sizes 4096,
        // frame sizes 0 (unknown), 44,100 Hz, channels minus one 0, bits minus one 15, and the
        // sample count.
        info.put(4096, 16); info.put(4096, 16); info.put(0, 24); info.put(0, 24)
        info.put(44_100, 20); info.put(0, 3); info.put(15, 5); info.put(frames.toLong(), 36)
        repeat(16) { info.put(0, 8) }
        out.write(info.bytes())
        samples.toList().chunked(4096).forEachIndexed { index, block ->
            val frame = Bits()
            // Each frame header is 40 bits, or 56 with the 16-bit size field of a short block, so
            // the CRC-8 is always taken over whole bytes.
            frame.put(0xFFF8, 16)
            // Code 1100 stands for 4096 samples. Code 0111 means the size minus one follows as 16
            // bits, as the last block of 1,351 needs.
            frame.put(if (block.size == 4096) 0b1100 else 0b0111, 4)
            // 1001 stands for 44.1 kHz, 0 for one channel, 100 for 16-bit samples, then one
            // reserved zero bit.
            frame.put(0b1001, 4); frame.put(0, 4); frame.put(0b100, 3); frame.put(0, 1)
            // The frame number is coded like UTF-8, which uses a single byte only up to 127. The
            // 33 frames here stay inside that range.
            frame.put(index, 8)
            if (block.size != 4096) frame.put(block.size - 1, 16)
            frame.put(crc8(frame.bytes()), 8)
            // The subframe header: a zero padding bit, type 000001 (verbatim) and no wasted bits,
            // so the raw 16-bit samples follow.
            frame.put(0x02, 8)
            // Each sample's two's-complement low 16 bits are written high bit first.
            block.forEach { frame.put(it.toInt() and 0xFFFF, 16) }
            val body = frame.bytes()
            out.write(body)
            // The CRC-16 covers the whole frame, header included, and is written high byte first.
            val crc = crc16(body)
            out.write(byteArrayOf((crc shr 8).toByte(), crc.toByte()))
        }
        file.writeBytes(out.toByteArray())
        return file
    }

    /**
     * Packs bits most significant first into bytes. bytes returns only complete bytes, so any bits
     * still held in current are left out. Every caller here writes a whole number of bytes.
     */
    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0
        fun put(value: Long, width: Int) {
            for (bit in width - 1 downTo 0) {
                // For example, put(0b100, 3) shifts in 1, 0, 0.
                current = (current shl 1) or ((value shr bit) and 1).toInt()
                if (++count == 8) { out.write(current); current = 0; count = 0 }
            }
        }
        fun put(value: Int, width: Int) = put(value.toLong(), width)
        fun bytes(): ByteArray = out.toByteArray()
    }

    /**
     * CRC-8 with polynomial 0x07, starting from 0, as the FLAC frame header uses.
     */
    private fun crc8(bytes: ByteArray): Int = bytes.fold(0) { crc, byte ->
        var c = crc xor (byte.toInt() and 0xFF)
        repeat(8) { c = if (c and 0x80 != 0) (c shl 1) xor 0x07 else c shl 1 }
        c and 0xFF
    }

    /**
     * CRC-16 with polynomial 0x8005, starting from 0, as the FLAC frame footer uses. Intermediate
     * values are kept in an Int and cut to 16 bits after each byte.
     */
    private fun crc16(bytes: ByteArray): Int = bytes.fold(0) { crc, byte ->
        var c = crc xor ((byte.toInt() and 0xFF) shl 8)
        repeat(8) { c = if (c and 0x8000 != 0) (c shl 1) xor 0x8005 else c shl 1 }
        c and 0xFFFF
    }
}
