/*
 * Analyzes one audio request into an optional embedding profile and an optional fingerprint.
 * analyze resolves the audio location, then hands the file to analyzeFile on the private decode
 * pool, which decodes, resamples to 16 kHz and builds mel patches and/or a fingerprint. Only when
 * a profile is wanted are the patches run through the ONNX session in batches, under embedMutex.
 * The session is created lazily once under sessionMutex and then shared by all calls. Any
 * temporary file that was resolved is deleted when the call ends, whatever the outcome.
 */
package com.velnoro.domain.sound

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import com.velnoro.p3.domain.analysis.TempoKeyAnalyzer
import com.velnoro.p3.domain.analysis.decodeSamples
import com.velnoro.p3.domain.analysis.isTempAnalysisFile
import com.velnoro.p3.domain.analysis.readTrackLength
import com.velnoro.p3.domain.analysis.resolveAudioFile
import com.velnoro.p3.domain.fingerprint.Fingerprint
import com.velnoro.p3.domain.fingerprint.FingerprintExtractor
import java.io.File
import java.io.IOException
import java.nio.FloatBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * On-device producer of [SoundEmbeddingProfile]s.
 *
 * The ONNX model is resident: every call reuses the one session. Decoded audio is
 * reduced to 128×96 mel patches on the decode dispatcher, and only those patches
 * are fed to the model.
 */
class SoundAnalyzer(
    private val modelProvider: SoundModelDownloader,
    private val threadCount: Int,
    decodeThreads: Int,
) : LayoutStrategy {
    /** Decode + mel run on a small dedicated pool so the shared IO pool stays free;
     * MIN_PRIORITY so a decode-heavy handful doesn't starve input/UI threads. */
    private val dispatcher = Executors.newFixedThreadPool(decodeThreads.coerceAtLeast(1)) { runnable ->
        Thread(runnable, "tangle-sound-decode").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }.asCoroutineDispatcher()
    /**
     * Guards the lazy creation in loadSession, so two concurrent first calls cannot each build a
     * session.
     */
    private val sessionMutex = Mutex()

    /** Serializes the embedding run ONLY: its own session.run already uses `threadCount` internal
     * ORT threads (setIntraOpNumThreads), so two concurrent runs would oversubscribe the CPU. The
     * decode/resample/mel stages stay outside it on the decode pool. */
    private val embedMutex = Mutex()

    /**
     * Null until loadSession succeeds; written only under sessionMutex and never cleared
     * afterwards.
     */
    private var session: OrtSession? = null

    /** Result of decoding one file: mel patches, optional fingerprint and per-stage timings. */
    private class FileAnalysis(
        val embeddings: List<FloatArray>,
        val fingerprint: Fingerprint?,
        val durationSeconds: Double,
        private val decodeMillis: Long,
        private val resampleMillis: Long,
        private val embedMillis: Long,
        private val fingerprintMillis: Long,
    ) {
        /**
         * Resolve and profile times are measured by analyze outside analyzeFile, so the caller
         * supplies them here.
         */
        fun toSummary(resolveMillis: Long, profileMillis: Long) =
            AnalysisTimings(resolveMillis, decodeMillis, resampleMillis, embedMillis, profileMillis, fingerprintMillis)
    }

    override suspend fun analyze(request: SoundAnalysisRequest): SoundAnalysisResult = withContext(Dispatchers.IO) {
        val wantProfile = SoundAnalysisOutput.PROFILE in request.outputs
        val wantFingerprint = SoundAnalysisOutput.FINGERPRINT in request.outputs
        // The model is loaded before the source check, so a missing model is reported first, with
        // modelUnavailable set. Cancellation is rethrown so that it is not turned into an
        // Unavailable result.
        val session = if (wantProfile) try {
            loadSession()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return@withContext SoundAnalysisResult.Unavailable("Sound model unavailable: ${e.message}", modelUnavailable = true)
        } else null
        if (request.isSourceMissing()) {
            return@withContext SoundAnalysisResult.Unavailable("File not found: ${request.audioLocation}", false)
        }
        var resolved: File? = null
        return@withContext try {
            // The 180 s limit covers resolving, decoding and the embedding run, including time
            // spent waiting for embedMutex.
            withTimeout(180_000) {
                val total = TimeSource.Monotonic.markNow()
                val file = try {
                    resolveAudioFile(request.audioLocation)
                } catch (e: IOException) {
                    // Only network IOExceptions become Unavailable. Any other IOException
                    // propagates to the generic handler below and becomes a Failure.
                    if (!e.isNetworkError()) throw e
                    return@withTimeout SoundAnalysisResult.Unavailable("Could not reach the audio: ${e.message}", false)
                }
                // Recorded before decoding so that the finally block can still delete a temporary
                // file after a timeout or an error.
                resolved = file
                val resolveMillis = total.elapsedNow().inWholeMilliseconds
                val analysis = withContext(dispatcher) {
                    analyzeFile(file, request.sectionSeconds, wantProfile, wantFingerprint)
                } ?: return@withTimeout SoundAnalysisResult.Failure("Could not decode audio")
                // A null session means a fingerprint-only request. It succeeds with a null profile
                // and a profile time of 0.
                val session = session ?: return@withTimeout SoundAnalysisResult.Success(
                    profile = null,
                    analyzedSeconds = analysis.durationSeconds,
                    timings = analysis.toSummary(resolveMillis, 0L),
                    fingerprint = analysis.fingerprint,
                )
                // An empty patch list means the audio did not fill a single patch, so it is
                // reported as too short.
                if (analysis.embeddings.isEmpty()) {
                    return@withTimeout SoundAnalysisResult.Failure("Audio is shorter than 2 seconds")
                }
                embedMutex.withLock {
                    withContext(TempoKeyAnalyzer.analysisContext()) {
                        val profileMillis = TimeSource.Monotonic.markNow()
                        // A null profile exits only the inner withContext. The Failure then flows
                        // out through withLock and withTimeout as the result.
                        val profile = SoundEmbeddingProfile.fromEmbeddings(
                            runEmbeddings(session, analysis.embeddings), "discogs-effnet-bsdynamic-1", request.audioKind,
                        ) ?: return@withContext SoundAnalysisResult.Failure("The model returned an empty profile")
                        SoundAnalysisResult.Success(
                            profile = profile,
                            analyzedSeconds = analysis.durationSeconds,
                            timings = analysis.toSummary(resolveMillis, profileMillis.elapsedNow().inWholeMilliseconds),
                            fingerprint = analysis.fingerprint,
                        )
                    }
                }
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must precede the CancellationException catch, because
            // TimeoutCancellationException is a subclass of it and would otherwise be rethrown.
            SoundAnalysisResult.Failure("Analysis timed out after 180s")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Uses the exception message, then the class's simple name, then a fixed text.
            SoundAnalysisResult.Failure(e.message ?: (e::class.simpleName ?: "Sound analysis failed"))
        } finally {
            resolved?.takeIf { it.isTempAnalysisFile }?.delete() // temporary files only; other paths stay
        }
    }

    /**
     * The check happens inside the lock. If ensureModel or createSession throws, session stays
     * null and the next call retries.
     */
    private suspend fun loadSession(): OrtSession = sessionMutex.withLock {
        session?.let { return it }
        val file = modelProvider.ensureModel()
        val options = OrtSession.SessionOptions().apply {
            // Each run uses threadCount intra-op threads, which is why embedMutex admits only one
            // run at a time.
            setIntraOpNumThreads(threadCount)
            setInterOpNumThreads(1)
            setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        }
        val created = OrtEnvironment.getEnvironment().createSession(file.absolutePath, options)
        session = created
        created
    }

    /** Decodes the (centered) section of [file], resamples it to 16 kHz and builds the mel
     * patches and/or fingerprint that were asked for; null when decoding fails. */
    private fun analyzeFile(
        file: File,
        sectionSeconds: Double?,
        wantEmbeddings: Boolean,
        wantFingerprint: Boolean,
    ): FileAnalysis? {
        val total = TimeSource.Monotonic.markNow()
        val trackLength = readTrackLength(file)
        // Centers the section in the track. Example: a 200 s track with a 30 s section gives
        // offset (200−30)/2 = 85 s. A section longer than the track gives 0.
        val offset = if (sectionSeconds != null && trackLength != null) {
            (((trackLength - sectionSeconds) / 2).coerceAtLeast(0.0))
        } else 0.0
        // With a section, only that many seconds are decoded. Otherwise the known length plus a
        // margin is used, e.g. 200 s → 250 s. With no known length, the cap is 86,400 s.
        val maxSeconds = sectionSeconds ?: trackLength?.let { it * 1.1 + 30.0 } ?: 86_400.0

        val decoded = decodeSamples(file, maxSeconds, offset) ?: return null
        val decodeMillis = total.elapsedNow().inWholeMilliseconds

        val resampleMark = TimeSource.Monotonic.markNow()
        // Every later stage, and the duration, assumes 16,000 samples per second.
        val audio = SincResampler.resample(decoded.samples, decoded.sampleRate, 16_000)
        val resampleMillis = resampleMark.elapsedNow().inWholeMilliseconds

        val patchStart = TimeSource.Monotonic.markNow()
        // Patches are built only for profile requests. Despite its name, embedMillis times this
        // mel stage, not the model run.
        val patches = if (wantEmbeddings) {
            val extractor = MelSpectrogram()
            extractor.stackPatches(extractor.spectrogram(audio))
        } else emptyList()
        val embedMillis = patchStart.elapsedNow().inWholeMilliseconds

        val fpStart = TimeSource.Monotonic.markNow()
        val fingerprint = if (wantFingerprint) FingerprintExtractor.extract(audio) else null
        val fingerprintMillis = fpStart.elapsedNow().inWholeMilliseconds
        // The duration comes from the resampled sample count, so it reflects what was decoded,
        // e.g. 480,000 samples → 30.0 s, not the track length.
        return FileAnalysis(
            embeddings = patches,
            fingerprint = fingerprint,
            durationSeconds = audio.size / 16_000.0,
            decodeMillis = decodeMillis,
            resampleMillis = resampleMillis,
            embedMillis = embedMillis,
            fingerprintMillis = fingerprintMillis,
        )
    }

    private fun runEmbeddings(session: OrtSession, patches: List<FloatArray>): List<FloatArray> {
        val env = OrtEnvironment.getEnvironment()
        // Each patch must hold exactly 12,288 floats, because the buffer below is sized chunk.size
        // × rows.
        val rows = 128 * 96 // input shape per patch: [128, 96]
        val results = ArrayList<FloatArray>()
        // Patches go to the model in batches of MODEL_BATCH, e.g. 40 patches → runs of 16, 16 and
        // 8. The leading tensor dimension follows each chunk's size.
        for (chunk in patches.chunked(MODEL_BATCH)) {
            val buffer = FloatBuffer.allocate(chunk.size * rows)
            for (patch in chunk) buffer.put(patch)
            // Puts advance the position, so the buffer is rewound for createTensor to read from
            // the start.
            buffer.rewind()
            val input = OnnxTensor.createTensor(
                env, buffer, longArrayOf(chunk.size.toLong(), 128L, 96L),
            )
            // The input tensor and the run's outputs are closed after every batch, so native
            // memory is released chunk by chunk.
            input.use { tensor ->
                session.run(mapOf("melspectrogram" to tensor), setOf("embeddings")).use { outputs ->
                    @Suppress("UNCHECKED_CAST")
                    val matrix = outputs[0].value as Array<FloatArray>
                    // Rows are appended in batch order, so results[i] is the embedding of
                    // patches[i].
                    results += matrix.toList()
                }
            }
        }
        return results
    }

    companion object {
        /**
         * Fixes how many patches go into one session.run.
         */
        private const val MODEL_BATCH = 16 // patches per run
    }
}
