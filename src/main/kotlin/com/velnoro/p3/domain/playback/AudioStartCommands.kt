/*
 * Defines the program's audio start commands as a list of StartCommand entries, each a lambda that
 * gets the Koin container, the arguments and an output stream. Every command fetches its services
 * from Koin and runs their suspend calls inside runBlocking, so each command finishes its work
 * before it returns. Missing or malformed arguments throw UsageException, and other failures end
 * the command through error. The private helpers below handle library playback, single-file sound
 * analysis and the formatting of progress, status and clock text.
 */
package com.velnoro.p3.domain.playback

import com.velnoro.app.StartCommand
import com.velnoro.app.UsageException
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.domain.sound.LayoutStrategy
import com.velnoro.domain.sound.SoundAnalysisStatus
import com.velnoro.domain.sound.SoundAnalysisOutput
import com.velnoro.domain.sound.SoundAnalysisRequest
import com.velnoro.domain.sound.SoundAnalysisResult
import com.velnoro.domain.sound.SoundAudioKind
import com.velnoro.domain.sound.SoundMapLayouter
import com.velnoro.domain.sound.SoundProfileCache
import com.velnoro.domain.sound.SuggestionRepository
import com.velnoro.djlibrary.domain.core.TrackRepository
import com.velnoro.p3.domain.analysis.AudioAnalysisProgress
import com.velnoro.p3.domain.analysis.AudioAnalysisRequest
import com.velnoro.p3.domain.analysis.AudioAnalysisResultStatus
import com.velnoro.p3.domain.analysis.AudioAnalyzer
import com.velnoro.p3.domain.analysis.TrackAudioAnalysisCoordinator
import com.velnoro.p3.domain.analysis.TrackAudioAnalysisTrigger
import com.velnoro.p3.domain.fingerprint.FingerprintMatcher2
import com.velnoro.p3.domain.playback.core.PlayerCore
import com.velnoro.p3.domain.playback.core.PlayerLoadOutcome
import com.velnoro.p3.domain.playback.core.PlayerState
import com.velnoro.p3.domain.playback.core.PlayerStatus
import com.velnoro.p3.domain.playback.stream.ResolveResult
import com.velnoro.p3.domain.playback.stream.StreamResolver
import com.velnoro.streaming.domain.playback.PlaybackResolver
import com.velnoro.streaming.domain.playback.TrackPlayer
import com.velnoro.streaming.domain.playback.isDirectAudio
import org.koin.core.Koin
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/** The start commands of the audio part: play a file, BPM/key, fingerprints and sound profiles. */
val audioStartCommands: List<StartCommand> = listOf(
    StartCommand("play", "play <file, URL or trackId> [seconds]") { koin, args, out ->
        val target = args.getOrNull(0) ?: throw UsageException("An audio file, a URL or a track id is needed.")
        // A missing second argument leaves seconds null, and a non-number is a usage error; a null
        // seconds later becomes a Long.MAX_VALUE timeout, so playback runs until the track stops.
        val seconds = args.getOrNull(1)?.let { it.toLongOrNull() ?: throw UsageException("A number of seconds is needed.") }
        val player = koin.get<PlayerCore>()
        runBlocking {
            // A number counts as a track id only when no file of that name exists, so "42" plays
            // library track 42 unless a file named 42 exists in the working directory.
            val trackId = target.toLongOrNull()?.takeIf { !File(target).exists() }
            if (trackId != null) {
                playTrack(koin, trackId)
                // A track that plays is PLAYING right after its load; a silent device may have played it already.
                withTimeoutOrNull(1000) { player.state.first { it.status == PlayerStatus.PLAYING } }
            } else {
                // A URL is loaded as it is; anything else is a file path.
                val outcome = player.load(if ("://" in target) target else File(target).absolutePath, autoplay = true)
                // Only this file or URL path reports a load failure here, as "classification:
                // message"; the track-id path raises its failures inside playTrack.
                if (outcome is PlayerLoadOutcome.Failure) error("${outcome.classification}: ${outcome.message}")
            }
            // Status and position once a second, until the track ends, fails or the given seconds pass.
            val ended = withTimeoutOrNull(seconds?.times(1000) ?: Long.MAX_VALUE) {
                // The loop ends by break when the status leaves PLAYING, which makes ended Unit;
                // if the time limit passes first, ended is null.
                while (true) {
                    val state = player.state.value
                    // Throwing here escapes withTimeoutOrNull, so a playback error ends the
                    // command rather than being treated as a timeout.
                    if (state.status == PlayerStatus.ERROR) error(state.error ?: "Playback failed")
                    if (state.status != PlayerStatus.PLAYING) break
                    out.println(statusLine(state))
                    delay(1000)
                }
            }
            // Example: "play song.mp3 5" on a long track prints about five status lines, then a
            // final status line because the timeout made ended null.
            out.println(if (ended == null) statusLine(player.state.value) else "Finished: $target")
        }
    },
    StartCommand("stop", "stop") { koin, _, out ->
        val player = koin.get<PlayerCore>()
        // The state is read before stop, so the printed position is the one playback had reached
        // when the command ran.
        val before = player.state.value
        player.stop()
        out.println("Stopped at ${clock(before.positionMillis)}")
    },
    StartCommand("analyze", "analyze <file>") { koin, args, out ->
        val path = args.getOrNull(0) ?: throw UsageException("An audio file path is needed.")
        // A bare file is analysed with both track ids set to 0L and the MANUAL trigger.
        val request = AudioAnalysisRequest(
            audioUrl = File(path).absolutePath,
            parentTrackId = 0L,
            sourceTrackId = 0L,
            trigger = TrackAudioAnalysisTrigger.MANUAL,
        )
        // A null result from the analyzer ends the command.
        val result = runBlocking { koin.get<AudioAnalyzer>().analyze(request) } ?: error("No analysis result")
        when (result.status) {
            AudioAnalysisResultStatus.SUCCESS -> {
                // A missing value or confidence prints as "-".
                out.println("BPM: ${result.bpm ?: "-"} (confidence ${result.bpmConfidence ?: "-"})")
                out.println("Key: ${result.key ?: "-"} (confidence ${result.keyConfidence ?: "-"})")
            }
            AudioAnalysisResultStatus.NO_RESULT -> out.println("No result: ${result.failureReason}")
            // Only FAILED ends the command with an error; NO_RESULT just prints its reason.
            AudioAnalysisResultStatus.FAILED -> error(result.failureReason ?: "Analysis failed")
        }
    },
    StartCommand("analyze-library", "analyze-library") { koin, _, out ->
        val coordinator = koin.get<TrackAudioAnalysisCoordinator>()
        runBlocking {
            val candidates = koin.get<TrackRepository>().findEligibleBandcampAudioAnalysisCandidates(null)
            out.println("${candidates.size} Bandcamp tracks lack a BPM or key")
            // The batch fills the missing fields of each track; its progress is printed as it goes.
            val progress = launch { coordinator.status.drop(1).collect { out.println(progressLine(it)) } }
            // The progress collector was launched before the batch, and drop(1) skips the status
            // value already current at that point, so only updates made during the batch are
            // printed.
            coordinator.analyzeBatch(candidates, TrackAudioAnalysisTrigger.MANUAL)
            // The collector has to be cancelled, because collecting a flow that keeps a current
            // value never finishes by itself, and runBlocking would otherwise wait on it forever.
            progress.cancel()
            out.println("Done: ${progressLine(coordinator.status.value)}")
        }
    },
    StartCommand("fingerprint", "fingerprint <file> [other file]") { koin, args, out ->
        val paths = args.take(2).ifEmpty { throw UsageException("An audio file path is needed.") }
        val analyzer = koin.get<LayoutStrategy>()
        // At most the first two paths are analysed, and each prints its peak and frame counts plus
        // the analysed seconds to one decimal, e.g. "(12.0 s)".
        val prints = paths.map { path ->
            val success = analyzeSound(analyzer, path, setOf(SoundAnalysisOutput.FINGERPRINT))
            val fingerprint = success.fingerprint ?: error("No fingerprint for $path")
            out.println("$path: ${fingerprint.peakCount} peaks in ${fingerprint.frameCount} frames (${"%.1f".format(success.analyzedSeconds)} s)")
            fingerprint
        }
        // A match is printed only when two fingerprints exist, with strength to three decimals and
        // each side's coverage to two.
        if (prints.size == 2) {
            val match = FingerprintMatcher2.create().match(prints[0], prints[1])
            out.println("Strength ${"%.3f".format(match.strength)}, coverage ${"%.2f".format(match.coverageA)}/${"%.2f".format(match.coverageB)}, speed ${match.speed}: ${match.toVerdict()}")
        }
    },
    StartCommand("similar-tracks", "similar-tracks <trackId>") { koin, args, out ->
        val trackId = args.getOrNull(0)?.toLongOrNull() ?: throw UsageException("A track id is needed.")
        // A non-numeric id is a usage error, while an id that the repository does not know is a
        // plain error.
        val track = runBlocking { koin.get<TrackRepository>().getTrackById(trackId) } ?: error("No track $trackId")
        val status = runBlocking {
            // The first status past Waiting is awaited for up to 60 s, and a timeout gives null,
            // which prints the "not analyzed yet" line.
            withTimeoutOrNull(60_000) {
                koin.get<SuggestionRepository>().observeTrackState(track).first { it !is SoundAnalysisStatus.Waiting }
            }
        }
        // The Waiting branch is never taken after the filter above, but the when still needs it to
        // cover every case.
        when (status) {
            null -> out.println("The sound of track $trackId is not analyzed yet")
            SoundAnalysisStatus.Hidden -> out.println("Sound similarity is off (developer options)")
            SoundAnalysisStatus.CannotAnalyze -> out.println("Track $trackId has no audio to analyze")
            SoundAnalysisStatus.Failed -> out.println("The sound analysis of track $trackId failed")
            is SoundAnalysisStatus.Waiting -> Unit
            is SoundAnalysisStatus.Results -> status.tracks.forEach { item ->
                out.println("${"%.3f".format(item.similarity)}\t${item.track.trackId}\t${item.track.trackInfo.title}" + if (item.unexpected) "\t(unexpected)" else "")
            }
        }
    },
    StartCommand("soundmap", "soundmap") { koin, _, out ->
        val layouter = koin.get<SoundMapLayouter>()
        // The layouter is enabled and started before its artifact is awaited, and the wait takes
        // the first non-null map within 60 s.
        layouter.setEnabled(true)
        layouter.start()
        // The stored map comes first; a new layout follows once enough profiles are there.
        val map = runBlocking { withTimeoutOrNull(60_000) { layouter.artifact.first { it != null } } }
        if (map == null) {
            // The layouter lays out no map below 20 profiles.
            val analysed = runBlocking { koin.get<SoundProfileCache>().snapshot().size }
            // The 20-profile message is given only when the sound-map flag is on; otherwise the
            // error reports the layouter state.
            if (koin.get<DevOptionsFlagStateSource>().soundMapEnabled.value && analysed < 20) {
                error("No sound map yet: $analysed track(s) analysed, the map needs 20")
            }
            error("No sound map (${layouter.state.value}); sound similarity may be off in the developer options")
        }
        // Each point prints as id, x and y with three decimals, separated by tabs.
        out.println("${map.tracks.size} tracks, ${map.orphans.size} without neighbours")
        map.tracks.forEach { point -> out.println("${point.id}\t${"%.3f".format(point.x)}\t${"%.3f".format(point.y)}") }
    },
    StartCommand("similar", "similar <file> <other file>...") { koin, args, out ->
        if (args.size < 2) throw UsageException("Two or more audio file paths are needed.")
        val analyzer = koin.get<LayoutStrategy>()
        // The files' own cache: the program's holds the library's tracks under their ids.
        val cache = SoundProfileCache()
        runBlocking {
            args.forEachIndexed { index, path ->
                val profile = analyzeSound(analyzer, path, setOf(SoundAnalysisOutput.PROFILE)).profile
                    ?: error("No sound profile for $path")
                // Each profile is stored under its argument index so the ids map back to paths.
                // For example, a.wav b.wav c.wav get ids 0, 1 and 2, and the lookup asks for the 2
                // nearest to id 0.
                cache.updateProfile(index.toLong(), profile.vector)
            }
            // The files nearest to the first one, by their sound profiles.
            cache.findSimilarTracks(0L, args.size - 1).forEach { similar ->
                out.println("${"%.3f".format(similar.similarity)}\t${args[similar.trackId.toInt()]}")
            }
        }
    },
)

/**
 * Plays library track [trackId] through [TrackPlayer]: its local files and streams in
 * [PlaybackResolver]'s order, else the first stream a platform resolves for it (such as a preview);
 * returns once the load is over, failing when nothing could be played.
 */
private suspend fun playTrack(koin: Koin, trackId: Long) {
    val track = koin.get<TrackRepository>().getTrackById(trackId) ?: error("No track $trackId")
    val trackPlayer = koin.get<TrackPlayer>()
    // The candidates come from PlaybackResolver and keep its order.
    val candidates = koin.get<PlaybackResolver>().buildCandidates(track)
    // If even one candidate is direct audio, the whole candidate list goes to startPlayback.
    if (candidates.any { isDirectAudio(it.mechanism) }) {
        trackPlayer.startPlayback(track, candidates)
    } else {
        val resolver = koin.get<StreamResolver>()
        // Otherwise the first candidate the StreamResolver accepts is used, and the error lists
        // the distinct mechanisms, or "no sources" when the list is empty.
        val candidate = candidates.firstOrNull { resolver.canResolve(it) }
            ?: error("Track $trackId has no local file or stream to play (${candidates.map { it.mechanism }.distinct().joinToString().ifEmpty { "no sources" }})")
        // A Ready result plays its stream for the candidate's source, and Unavailable ends the
        // command with its reason.
        when (val resolved = resolver.resolve(candidate)) {
            is ResolveResult.Ready -> trackPlayer.playStream(track, candidate.trackSource, resolved.stream)
            is ResolveResult.Unavailable -> error(resolved.reason)
        }
    }
    // This has no timeout, so it suspends until uiState shows this track with loading finished.
    val state = trackPlayer.uiState.first { it.currentTrack?.trackId == trackId && !it.isLoading }
    // An error in that final state ends the command, prefixed with the track id.
    state.error?.let { error("Track $trackId: $it") }
}

/** One file's sound analysis through the analyzer that DI builds; a failure or unavailability ends the command. */
private fun analyzeSound(analyzer: LayoutStrategy, path: String, outputs: Set<SoundAnalysisOutput>): SoundAnalysisResult.Success =
    when (val result = runBlocking { analyzer.analyze(SoundAnalysisRequest(File(path).absolutePath, SoundAudioKind.FILE, outputs = outputs)) }) {
        is SoundAnalysisResult.Success -> result
        is SoundAnalysisResult.Failure -> error("$path: ${result.reason}")
        is SoundAnalysisResult.Unavailable -> error("$path: ${result.reason}")
    }

private fun progressLine(progress: AudioAnalysisProgress): String {
    // Only Failed and Skipped progress carry a reason, and every other kind prints just its class
    // name and counts.
    val reason = (progress as? AudioAnalysisProgress.Failed)?.reason ?: (progress as? AudioAnalysisProgress.Skipped)?.reason
    // Example: a Failed progress at 3 of 10 with reason "decode" prints "Failed 3/10: decode".
    return "${progress::class.simpleName} ${progress.processedCount}/${progress.totalCount}" + (reason?.let { ": $it" } ?: "")
}

/**
 * Example: "PLAYING 1:05 / 3:30".
 */
private fun statusLine(state: PlayerState): String =
    "${state.status} ${clock(state.positionMillis)} / ${clock(state.durationMillis)}"

/**
 * Minutes are not wrapped into hours, so 3,725,000 ms gives 62 minutes and 3725 % 60 = 5 seconds,
 * printed as "62:05".
 */
private fun clock(millis: Long): String = "%d:%02d".format(millis / 60_000, millis / 1000 % 60)
