/*
 * Runs two kinds of sound-analysis test over the library's tracks in the background and turns each
 * into a timestamped text report. Each run loads all tracks, keeps those with a local file and/or
 * a preview overlay, and shuffles them with a fixed seed. It passes each chosen track to the
 * analyzer and gathers the resulting embedding profiles, timings and failure lines. It then writes
 * a report built from medians, nearest neighbours and rankings. Only one run can be active at a
 * time; progress and the final "Report: …", "Cancelled" or "Failed: …" message are published
 * through a single state flow.
 */
package com.velnoro.domain.sound

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.app.domain.filtering.FilterGroup
import com.velnoro.app.domain.filtering.LogicalOperator
import com.velnoro.streaming.domain.playback.PlaybackMechanism
import com.velnoro.streaming.domain.playback.PlaybackResolver
import com.velnoro.p3.domain.playback.stream.TrackUrlSource
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.random.Random

/**
 * Dev tool for sound-similarity test runs. Each run picks tracks from the library, has the
 * analyzer read them, and writes a text report to [reportDir]. Progress and the final
 * message are published on [state].
 */
class SoundSimilarityReporter(
    private val trackRepository: TrackRepository,
    private val analyzer: LayoutStrategy,
    private val previewStream: TrackUrlSource,
    private val scope: CoroutineScope,
    private val reportDir: File = File(TangleDirectoryResolver.tangleDataDir(), "sound-similarity"),
    private val logger: Logger2 = Logger2.default(),
) : SoundSimilarityDevControl {

    /**
     * Only this class writes the state; observers see it read-only through state.
     */
    private val stateFlow = MutableStateFlow(SoundSimilarityDevState())
    override val state: StateFlow<SoundSimilarityDevState> = stateFlow.asStateFlow()
    /**
     * Holds the most recent run; launchRun checks it to refuse a second concurrent run, and reset
     * cancels it.
     */
    private var job: Job? = null

    /**
     * Shared by sourceFor and appleMusicOverlayUrl, which rebuild a track's candidate list on
     * every call.
     */
    private val playbackSources = PlaybackResolver()

    /** Starts the sample run: one analysis per track for up to 300 tracks. */
    override fun start() {
        // Ignored while another run is still active, because launchRun returns early.
        launchRun("sample") { runSampleAnalysis() }
    }

    /** Starts the preview-vs-file run: up to 40 tracks, each analyzed as a preview and as a file. */
    override fun stop() {
        // Ignored while another run is still active, because launchRun returns early.
        launchRun("preview-vs-file") { runPreviewVsFile() }
    }

    /** Cancels the running test, if any. */
    override fun reset() {
        // Cancellation surfaces in launchRun as CancellationException, so the published message
        // becomes "Cancelled".
        job?.cancel()
    }

    private fun launchRun(name: String, block: suspend () -> String) {
        // A second start while a run is active is dropped rather than queued.
        if (job?.isActive == true) return
        // Replaces the whole state, so the previous run's message is cleared when a new run
        // begins.
        stateFlow.value = SoundSimilarityDevState(running = true, progress = "Loading library…")
        job = scope.launch {
            // The block's returned string becomes the final message; for both runs it is "Report:
            // <path>".
            val message = try {
                block()
            } catch (_: CancellationException) {
                "Cancelled"
            } catch (t: Exception) {
                logger.error("SoundSimilarityDevTools", "Sound similarity $name run failed", t)
                "Failed: ${t.message}"
            }
            // Builds a fresh state instead of copying, so the last progress text is dropped once
            // the run ends.
            stateFlow.value = SoundSimilarityDevState(running = false, message = message)
        }
    }

    private fun setProgress(message: String) {
        // Copies the current state, so running stays true and only the progress text changes.
        stateFlow.update { it.copy(progress = message) }
    }

    // ── Sample analysis: up to 300 random tracks, one analysis each ──────────────────

    /**
     * Up to 200 analyses on local files, plus up to 100 on previews of tracks that have
     * no local file but an Apple Music overlay. The report carries the timing numbers and,
     * for each analyzed track, the tracks found most similar to it.
     */
    private suspend fun runSampleAnalysis(): String {
        val tracks = loadTracks()
        // Both shuffles use the same fixed seed, so the same library in the same order gives the
        // same picks on every run.
        val fileTracks = tracks.filter { sourceFor(it) != null }.shuffled(Random(87)).take(200)
        // Requires no local file, so no track is in both lists and each trackId is written into
        // profiles at most once.
        val previewTracks = tracks
            .filter { sourceFor(it) == null && appleMusicOverlayUrl(it) != null }
            .shuffled(Random(87)).take(100)
        // Counts every picked track, including previews that later turn out to have no URL, so
        // "Analyzed X of total" can show fewer than total.
        val total = fileTracks.size + previewTracks.size

        // Insertion-ordered, so the report lists file tracks first and then previews, in shuffle
        // order.
        val profiles = LinkedHashMap<Long, SoundEmbeddingProfile>()
        val timings = mutableListOf<AnalysisTimings>()
        val failures = mutableListOf<String>()
        var analyzed = 0

        fileTracks.forEach { track ->
            setProgress("Analyzing ${++analyzed} of $total")
            // Resolves the candidates again; if the file is no longer a file at this point, this
            // throws and the whole run ends as "Failed".
            val path = checkNotNull(sourceFor(track))
            recordResult(
                track, analyzer.analyze(SoundAnalysisRequest(path, SoundAudioKind.FILE, clipSeconds)),
                profiles, timings, failures,
            )
        }
        previewTracks.forEach { track ->
            setProgress("Analyzing ${++analyzed} of $total")
            val url = probePreviewUrl(track)
            if (url == null) {
                failures += "${trackLabel(track)} — no preview"
                return@forEach
            }
            recordResult(
                track, analyzer.analyze(SoundAnalysisRequest(url, SoundAudioKind.PREVIEW)),
                profiles, timings, failures,
            )
        }

        return writeSampleReport(profiles, tracks.associateBy { it.trackId }, total, timings, failures)
    }

    private fun recordResult(
        track: EntangledTrack,
        result: SoundAnalysisResult,
        profiles: MutableMap<Long, SoundEmbeddingProfile>,
        timings: MutableList<AnalysisTimings>,
        failures: MutableList<String>,
    ) {
        // Only successes go into profiles and timings; the Failure and Unavailable branches each
        // add a "label — reason" line.
        when (result) {
            is SoundAnalysisResult.Success -> {
                // A Success without a profile throws here and ends the whole run as failed.
                val profile = checkNotNull(result.profile)
                profiles[track.trackId] = profile
                timings += AnalysisTimings(profile.audioKind, result.timings, result.analyzedSeconds, usedHeapMb())
            }
            is SoundAnalysisResult.Failure -> failures += "${trackLabel(track)} — ${result.reason}"
            is SoundAnalysisResult.Unavailable -> failures += "${trackLabel(track)} — ${result.reason}"
        }
    }

    // ── Preview vs file ──────────────────────────────────────────────────────────────

    /**
     * For up to 40 tracks with both a local file and an Apple Music overlay, compares the
     * preview against the file analyzed at each clip length and as a whole, and checks
     * whether a preview picks out its own whole file among the other tracks.
     */
    private suspend fun runPreviewVsFile(): String {
        val tracks = loadTracks()
        // Only tracks that have both a local file and an overlay qualify, so each sample can
        // compare a preview against its own file.
        val chosen = tracks
            .filter { sourceFor(it) != null && appleMusicOverlayUrl(it) != null }
            .shuffled(Random(87)).take(40)
        val samples = mutableListOf<SampleResult>()
        val failures = mutableListOf<String>()

        // Each track costs one preview lookup plus up to five analyses: the preview and one file
        // analysis per clip length.
        chosen.forEachIndexed { index, track ->
            setProgress("Comparing ${index + 1} of ${chosen.size}")
            val url = probePreviewUrl(track)
            if (url == null) {
                failures += "${trackLabel(track)} — no preview"
                return@forEachIndexed
            }
            // Requested without a clip length, unlike the file analyses below.
            val preview = analyzer.analyze(SoundAnalysisRequest(url, SoundAudioKind.PREVIEW))
                .let { (it as? SoundAnalysisResult.Success)?.profile }
            val path = checkNotNull(sourceFor(track))
            // Maps each clip length to its profile, with null standing for the whole file and a
            // failed analysis mapped to null.
            val clips = clipLengths.associateWith { seconds ->
                (analyzer.analyze(SoundAnalysisRequest(path, SoundAudioKind.FILE, seconds)) as? SoundAnalysisResult.Success)
                    ?.profile
            }
            // A track is kept only if all five analyses succeeded, so every SampleResult has a
            // profile for each key in clipLengths.
            if (preview != null && clips.values.all { it != null }) {
                samples += SampleResult(track, preview, clips.mapValues { it.value!! })
            } else {
                failures += "${trackLabel(track)} — analysis failed"
            }
        }

        return writePreviewReport(samples, failures, chosen.size)
    }

    private fun writeSampleReport(
        profiles: Map<Long, SoundEmbeddingProfile>,
        tracks: Map<Long, EntangledTrack>,
        total: Int,
        timings: List<AnalysisTimings>,
        failures: List<String>,
    ): String = buildString {
        appendLine("Sound similarity sample — discogs-effnet-bsdynamic-1")
        appendLine(
            "Files: ${clipSeconds.formatClip()} · previews: whole (~30 s) · " +
                "2 model threads",
        )
        appendLine("Analyzed ${profiles.size} of $total (${failures.size} failed)")
        appendLine()
        appendTimings(timings)
        appendLine()
        appendLine("== Most similar tracks (F = file, P = preview; similarity 0–1)")
        // Every key in profiles came from a loaded track, so getValue here and for neighbours
        // always finds a track.
        profiles.keys.forEach { trackId ->
            val track = tracks.getValue(trackId)
            appendLine()
            appendLine("${profiles.getValue(trackId).kindLetter()} ${trackLabel(track)}")
            // Lists up to ten nearest profiles, and the pool mixes file and preview analyses.
            SoundMapNeighbors.nearestProfiles(trackId, profiles, limit = 10).forEach { neighbor ->
                val neighborTrack = tracks.getValue(neighbor.trackId)
                // Flags a neighbour as unexpected when it shares no artist and no tag with the
                // track.
                val marker = if (track.sharesArtistOrTag(neighborTrack)) "" else "  · unexpected"
                appendLine(
                    "    %.3f %s %s%s".format(
                        neighbor.similarity, profiles.getValue(neighbor.trackId).kindLetter(),
                        trackLabel(neighborTrack), marker,
                    ),
                )
            }
        }
        if (failures.isNotEmpty()) {
            appendLine()
            appendLine("== Failed")
            failures.forEach(::appendLine)
        }
    }.let { writeReport("sample", it).let { file -> "Report: ${file.path}" } }

    private fun writePreviewReport(samples: List<SampleResult>, failures: List<String>, chosen: Int): String =
        buildString {
            appendLine("Preview against file — discogs-effnet-bsdynamic-1")
            appendLine(
                "Compared ${samples.size} of $chosen tracks (${failures.size} failed)",
            )
            appendLine("Similarity 0–1. 'Whole' is the whole file; other columns are the middle N seconds.")
            appendLine()
            // The median helper throws on an empty list, so the whole statistics block is skipped
            // when no track survived.
            if (samples.isNotEmpty()) {
                appendLine("== Median similarity")
                // Preview against the file at each clip length, the whole file last.
                clipLengths.forEach { seconds ->
                    val sims = samples.map { it.profile.similarity(it.clips.getValue(seconds)) }
                    // One line per clip length, in clipLengths order, so the whole-file line is
                    // printed last.
                    appendLine("preview vs file ${seconds.formatClip()}: %.3f".format(sims.median()))
                }
                // Each file clip against the whole file it came from.
                clipLengths.filterNotNull().forEach { seconds ->
                    val sims = samples.map { it.clips.getValue(seconds).similarity(it.clips.getValue(null)) }
                    // Compares each middle clip of 30, 60 and 120 s with the whole file; the null
                    // key is dropped from the loop because it would only compare the whole file
                    // with itself.
                    appendLine("file ${seconds.formatClip()} vs whole file: %.3f".format(sims.median()))
                }
                // Collects every ordered pair of different samples, so n samples give n(n−1)
                // values with each pair counted twice; one sample gives none, hence the guard
                // below.
                val strangers = samples.indices.flatMap { i ->
                    samples.indices.filter { it != i }.map { j ->
                        samples[i].clips.getValue(null).similarity(samples[j].clips.getValue(null))
                    }
                }
                if (strangers.isNotEmpty()) {
                    appendLine("different tracks, whole files (for scale): %.3f".format(strangers.median()))
                }
                // Rank is 1 plus the number of other whole files the preview likes better than its
                // own. Example: own 0.80 and others 0.85 and 0.70 give rank 2; ties do not lower
                // the rank.
                val ownRank = samples.map { sample ->
                    val own = sample.profile.similarity(sample.clips.getValue(null))
                    1 + samples.count { other ->
                        other !== sample && sample.profile.similarity(other.clips.getValue(null)) > own
                    }
                }
                appendLine("preview finds its own whole file first: ${ownRank.count { it == 1 }} of ${samples.size}")
                appendLine()
                appendLine("== Per track (preview vs ${clipLengths.joinToString(", ") { it.formatClip() }})")
                samples.forEach { sample ->
                    val sims = clipLengths.joinToString(" ") {
                        "%.3f".format(sample.profile.similarity(sample.clips.getValue(it)))
                    }
                    appendLine("$sims  ${trackLabel(sample.track)}")
                }
            }
            if (failures.isNotEmpty()) {
                appendLine()
                appendLine("== Failed")
                failures.forEach(::appendLine)
            }
        }.let { writeReport("preview-vs-file", it).let { file -> "Report: ${file.path}" } }

    /**
     * Writes one line of figures per audio kind that had at least one success.
     */
    private fun StringBuilder.appendTimings(timings: List<AnalysisTimings>) {
        appendLine("== Timings (median / 90th percentile, milliseconds)")
        // groupBy never produces an empty group, so the index lookups below stay in range.
        timings.groupBy { it.audioKind }.forEach { (kind, group) ->
            appendLine(
                "$kind (${group.size}): total ${group.medianAndP90 { it.timings.totalMs }}" +
                    " · fetch ${group.medianAndP90 { it.timings.fetchMs }}" +
                    " · decode ${group.medianAndP90 { it.timings.decodeMs }}" +
                    " · resample ${group.medianAndP90 { it.timings.resampleMs }}" +
                    " · mel ${group.medianAndP90 { it.timings.melMs }}" +
                    " · model ${group.medianAndP90 { it.timings.modelMs }}",
            )
            val analyzedSeconds = group.map { it.analyzedSeconds }.sorted()
            // Takes index size/2, the upper middle for an even count: seconds 20, 30, 30, 40 give
            // 30.
            appendLine("    audio analyzed: median %.1f s".format(analyzedSeconds[group.size / 2]))
        }
        // Falls back to 0 when nothing succeeded.
        val worstHeap = timings.maxOfOrNull { it.usedHeapMb } ?: 0L
        appendLine("Peak used heap seen after an analysis: $worstHeap MB")
    }

    // ── Shared plumbing ──────────────────────────────────────────────────────────────

    private suspend fun loadTracks(): List<EntangledTrack> =
        when (val result = trackRepository.getAllTracks(FilterGroup(emptyList(), LogicalOperator.AND))) {
            is Either.Right -> result.value
            is Either.Left -> throw IllegalStateException("Could not load tracks: ${result.value}")
        }

    /** Waits 1.5 s, then resolves the track's Apple Music overlay into a preview URL.
     *  Null when the track has no overlay or the lookup fails. */
    private suspend fun probePreviewUrl(track: EntangledTrack): String? =
        appleMusicOverlayUrl(track)?.let { url ->
            delay(1_500)
            // The delay above is cancellable, so cancelling during the wait ends the run without a
            // lookup.
            try {
                previewStream.fetchPreviewUrl(url)
            } catch (e: CancellationException) {
                // Rethrown so cancellation reaches launchRun instead of being logged as a failed
                // lookup.
                throw e
            } catch (t: Exception) {
                logger.warn("SoundSimilarityDevTools") { "Preview lookup failed for $url: ${t.message}" }
                null
            }
        }

    /** First local-file candidate path, or null when the track has none on this device. */
    private fun sourceFor(track: EntangledTrack): String? =
        playbackSources.buildCandidates(track)
            .firstOrNull { it.mechanism == PlaybackMechanism.LocalFile && File(it.handle).isFile }
            ?.handle

    /**
     * Unlike sourceFor, this does not check that the handle resolves to anything; callers treat a
     * non-null result as "has an overlay".
     */
    private fun appleMusicOverlayUrl(track: EntangledTrack): String? =
        playbackSources.buildCandidates(track)
            .firstOrNull { it.mechanism == PlaybackMechanism.AppleMusicOverlay }
            ?.handle

    /**
     * Creates the directory on demand; the file name joins a local timestamp with the run name,
     * e.g. 20240101-093000-sample.txt.
     */
    private fun writeReport(name: String, text: String): File {
        reportDir.mkdirs()
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val file = File(reportDir, "$stamp-$name.txt")
        file.writeText(text)
        logger.info("SoundSimilarityDevTools") { "Wrote ${file.path}" }
        return file
    }

    /** Used JVM heap in MB at the time of the call. */
    private fun usedHeapMb(): Long {
        // The figure is taken right after each successful analysis, so the report's peak is a
        // sample rather than a true maximum.
        val runtime = Runtime.getRuntime()
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
    }

    /**
     * Takes the upper middle for even sizes: 0.2, 0.9, 0.5, 0.4 sort to 0.2, 0.4, 0.5, 0.9, and
     * index 2 gives 0.5. Throws on an empty list.
     */
    private fun List<Float>.median(): Float = sorted()[size / 2]

    /**
     * Returns "median / p90" as text, for example "120 / 480".
     */
    private fun List<AnalysisTimings>.medianAndP90(value: (AnalysisTimings) -> Long): String {
        val sorted = map(value).sorted()
        // Uses the index size*fraction/10, capped at the last element: with 7 values, pick(5) is
        // index 3 and pick(9) is index 6; with one value, both pick index 0.
        fun pick(fraction: Int) = sorted[minOf(sorted.size * fraction / 10, sorted.size - 1)]
        return "${pick(5)} / ${pick(9)}"
    }

    /**
     * Truncates to whole seconds, so 30.0 prints as "30 s" and null prints as "whole".
     */
    private fun Double?.formatClip(): String = this?.let { "${it.toInt()} s" } ?: "whole"

    /**
     * A when expression with no else branch, so adding an audio kind breaks compilation until a
     * letter is chosen for it.
     */
    private fun SoundEmbeddingProfile.kindLetter(): String = when (audioKind) {
        SoundAudioKind.FILE -> "F"
        SoundAudioKind.BANDCAMP_STREAM -> "B"
        SoundAudioKind.PREVIEW -> "P"
    }

    /**
     * Joins the artists with commas, then the title and track id, e.g. "A, B — Title (#42)".
     */
    private fun trackLabel(track: EntangledTrack): String =
        "${track.trackInfo.artists.joinToString(", ", transform = Artist::name)} — ${track.trackInfo.title} (#${track.trackId})"

    /**
     * Artist names are compared case-insensitively under Locale.ROOT; tags must be equal as they
     * are.
     */
    private fun EntangledTrack.sharesArtistOrTag(other: EntangledTrack): Boolean {
        val artists = trackInfo.artists.map { it.name.lowercase(Locale.ROOT) }.toSet()
        if (other.trackInfo.artists.any { it.name.lowercase(Locale.ROOT) in artists }) return true
        val ownTags = tags.toSet()
        return other.tags.any { it in ownTags }
    }

    /**
     * Its clips must hold every entry of clipLengths, including null, because the report reads
     * them with getValue.
     */
    private class SampleResult(
        val track: EntangledTrack,
        val profile: SoundEmbeddingProfile,
        val clips: Map<Double?, SoundEmbeddingProfile>,
    )

    /**
     * This nested class has the same simple name as the package-level timings type, so that type
     * is written fully qualified.
     */
    private class AnalysisTimings(
        val audioKind: SoundAudioKind,
        val timings: com.velnoro.domain.sound.AnalysisTimings,
        val analyzedSeconds: Double,
        val usedHeapMb: Long,
    )

    /**
     * clipSeconds is read when the sample run builds its file requests and again in the report
     * header.
     */
    private companion object {
        // Clip length for files in the sample run; null analyzes the whole file.
        var clipSeconds: Double? = null

        // Clip lengths compared in the preview-vs-file run. null = whole file; always last.
        val clipLengths: List<Double?> = listOf(30.0, 60.0, 120.0, null)
    }
}
