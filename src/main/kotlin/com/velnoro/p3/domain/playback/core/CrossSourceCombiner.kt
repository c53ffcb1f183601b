/*
 * Plays audio from a local path or an HTTP(S) URL through a PcmPlayer and publishes its status,
 * position and duration as a StateFlow. A load holds a mutex, releases the previous player, opens
 * or downloads the audio, and moves the state from LOADING to READY or ERROR; temp files from a
 * download are deleted when the load ends. play, pause, stop and seek drive the current player,
 * and an exception in any of them releases the player and sets ERROR. While a track plays, a
 * background loop polls its position every 100 ms, and callbacks from a player that has since been
 * replaced are ignored by an identity check.
 */
package com.velnoro.p3.domain.playback.core

import com.velnoro.app.data.file.BookmarkStore
import com.velnoro.app.data.file.FolderAccessHolder
import com.velnoro.p3.domain.playback.audio.AudioSource
import com.velnoro.p3.domain.playback.audio.AudioSources
import com.velnoro.p3.domain.playback.audio.BufferedAudioSource
import com.velnoro.p3.domain.playback.audio.PcmPlayer
import com.velnoro.p3.domain.playback.audio.alignToFrames
import com.velnoro.p3.domain.playback.audio.openAudioWithExtension
import com.velnoro.p3.domain.playback.audio.toPcmSigned
import com.velnoro.p3.domain.playback.stream.StreamSource
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.UnsupportedAudioFileException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Manages audio playback lifecycle. */
internal class CrossSourceCombiner : PlayerCore {
  /**
   * SupervisorJob keeps one failed child from cancelling the scope; the IO dispatcher suits the
   * position loop, which can block while reading the position.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private val mutableState = MutableStateFlow(PlayerState())
  override val state: StateFlow<PlayerState> = mutableState

  /**
   * The only live player; callbacks compare against this reference to drop events from a released
   * one.
   */
  private var player: PcmPlayer? = null
  /**
   * Stays 0 until a load succeeds, so framesToMillis returns 0 before then.
   */
  private var frameRate: Float = 0f
  /**
   * Ensures only one position loop runs; it is cleared from the loop's coroutine outside the lock,
   * hence volatile.
   */
  @Volatile private var loopRunning = false
  private var currentSource: String? = null
  private val loadLock = Mutex()
  /**
   * When null, File.createTempFile uses the system default temp directory.
   */
  private var tempDir: File? = null
  /**
   * When null, folder access falls back to FolderAccessHolder.folderAccess.
   */
  private var bookmarkStore: BookmarkStore? = null

  /** The shared player cannot play provider streams. */
  override suspend fun load(stream: StreamSource.Adaptive, autoplay: Boolean): PlayerLoadOutcome =
      PlayerLoadOutcome.Failure(
          PlayerLoadFailureClassification.DecodeUnsupported,
          "Provider streams play in web embeds on this platform",
      )

  /** Loads a local file or a remote URL, one load at a time. */
  override suspend fun load(source: String, autoplay: Boolean): PlayerLoadOutcome = withContext(Dispatchers.IO) {
    // A second load waits here until the first has finished, so two loads never release or replace
    // the player at the same time.
    loadLock.withLock { loadLocked(source, autoplay) }
  }

  /**
   * The CoroutineScope receiver lets ensureActive stop the load when the calling coroutine is
   * cancelled.
   */
  private fun CoroutineScope.loadLocked(source: String, autoplay: Boolean): PlayerLoadOutcome {
    // Releasing first makes the old player stale, so its late finish or error callbacks are
    // ignored.
    releasePlayer()
    mutableState.value = PlayerState(status = PlayerStatus.LOADING)
    val downloaded = mutableListOf<File>()
    var pending: AudioSource? = null
    try {
      val audio = if (source.startsWith("http://") || source.startsWith("https://")) {
        downloadAndOpen(source, downloaded)
      } else {
        val file = File(source)
        // When the file cannot be read, the access store is asked whether its folder needs access;
        // a second failed check then throws FolderAccessDeniedException if it does, otherwise
        // AudioFileNotFoundException.
        if (!file.isReadable()) {
          val access = bookmarkStore ?: FolderAccessHolder.folderAccess
          val needsAccess = access.needsAccessFor(source)
          if (!file.isReadable()) {
            throw if (needsAccess) FolderAccessDeniedException(source) else AudioFileNotFoundException(source)
          }
        }
        AudioSources.open(file)
      }
      // pending holds audio no player owns yet, so the catch can close it; it is cleared once the
      // player takes it.
      pending = audio
      ensureActive()
      // lateinit lets the callbacks refer to the player being built, so they can check they still
      // belong to the current player.
      lateinit var created: PcmPlayer
      created = PcmPlayer(audio, onFinished = { onPlaybackFinished(created) }, onError = { e -> onPlaybackError(created, e) })
      pending = null
      player = created
      // Must be set before the duration on the next lines is converted to milliseconds.
      frameRate = audio.format.frameRate
      currentSource = source
      mutableState.value = PlayerState(status = PlayerStatus.READY, positionMillis = 0, durationMillis = framesToMillis(audio.frameLength))
      // play() requires READY, which was just set.
      if (autoplay) play()
      return PlayerLoadOutcome.Success
    } catch (e: Exception) {
      runCatching { pending?.close() }
      // Cancellation is rethrown before fail(), so no ERROR state is recorded for it.
      if (e is kotlinx.coroutines.CancellationException) throw e
      val classification = classify(e)
      val message = e.message ?: e::class.simpleName ?: "Unknown error"
      fail(message)
      return PlayerLoadOutcome.Failure(classification, message)
    } finally {
      // Runs on success and failure, deleting the download and any temp file made while opening
      // it.
      downloaded.forEach { file -> runCatching { file.delete() } }
    }
  }

  private fun CoroutineScope.downloadAndOpen(url: String, downloaded: MutableList<File>): AudioSource {
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
      instanceFollowRedirects = true
      setRequestProperty("User-Agent", "Mozilla/5.0")
      connectTimeout = 15_000
      readTimeout = 30_000
    }
    connection.connect()
    // Any code other than 200 fails, so a 206 partial response gives "HTTP Error: 206".
    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
      val code = connection.responseCode
      runCatching { connection.errorStream?.close() }
      connection.disconnect()
      throw IOException("HTTP Error: $code")
    }
    // Registered at once so the file is deleted even if the copy fails halfway.
    val temp = File.createTempFile("p3_audio_", extensionFor(url), tempDir)
    downloaded += temp
    connection.inputStream.use { input ->
      temp.outputStream().use { output ->
        val buffer = ByteArray(8192)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // Checks for cancellation between chunks of up to 8192 bytes.
          ensureActive()  // cooperative cancellation
          output.write(buffer, 0, read)
        }
      }
    }
    ensureActive()
    // Opening may create a second temp file, which is added for deletion too.
    val opened = openAudioWithExtension(temp, url)
    opened.tempFile?.let { downloaded += it }
    // The raw and signed-PCM streams are closed once the frame-aligned BufferedAudioSource is
    // built from them.
    return opened.stream.use { raw -> raw.toPcmSigned().use { pcm -> BufferedAudioSource(pcm.alignToFrames()) } }
  }

  private fun onPlaybackFinished(p: PcmPlayer) {
    if (player !== p) return
    // On track end the state returns to READY at position 0, so play() can start it again.
    mutableState.value = mutableState.value.copy(status = PlayerStatus.READY, positionMillis = 0)
  }

  private fun onPlaybackError(p: PcmPlayer, e: Throwable) {
    if (player !== p) return
    fail("playback failure: ${e.message}")
  }

  /** Start playback. Valid when `Ready` or `Paused`; no-op otherwise. */
  override fun play() {
    val p = player ?: return
    val status = mutableState.value.status
    if (status != PlayerStatus.READY && status != PlayerStatus.PAUSED) return
    try {
      // PLAYING comes first: a short track on a fast line may end (READY) before p.play() returns.
      mutableState.value = mutableState.value.copy(status = PlayerStatus.PLAYING)
      p.play()
      // Started after the player so the first poll finds it playing.
      startPositionLoop()
    } catch (e: Exception) {
      fail("play failure: ${e.message}")
    }
  }

  /** Pauses while playing and records the current position. */
  override fun pause() {
    val p = player ?: return
    if (mutableState.value.status != PlayerStatus.PLAYING) return
    try {
      p.pause()
      // The position is read after pausing, so it matches where playback stopped.
      mutableState.value = mutableState.value.copy(status = PlayerStatus.PAUSED, positionMillis = framesToMillis(p.getPosition()))
    } catch (e: Exception) {
      fail("pause failure: ${e.message}")
    }
  }

  /** Pauses and rewinds to the start. */
  override fun stop() {
    val p = player ?: return
    try {
      // Unlike pause(), this has no status check and works from READY or PAUSED too.
      p.pause()
      p.seek(0)
      mutableState.value = mutableState.value.copy(status = PlayerStatus.READY, positionMillis = 0)
    } catch (e: Exception) {
      fail("stop failure: ${e.message}")
    }
  }

  /** Seeks, clamped to `[0, duration]` when the duration is known. */
  override fun seek(positionMillis: Long) {
    val p = player ?: return
    try {
      val duration = mutableState.value.durationMillis
      // With a duration of 60000, a seek to 75000 becomes 60000 and -500 becomes 0; an unknown
      // duration of 0 clamps only below.
      val target = if (duration > 0) positionMillis.coerceIn(0, duration) else positionMillis.coerceAtLeast(0)
      p.seek(millisToFrames(target))
      mutableState.value = mutableState.value.copy(positionMillis = target)
    } catch (e: Exception) {
      fail("seek failure: ${e.message}")
    }
  }

  private fun startPositionLoop() {
    synchronized(this) {
      if (loopRunning) return
      loopRunning = true
    }
    scope.launch {
      while (isActive) {
        // Ends when the player has been released.
        val p = player ?: break
        if (mutableState.value.status == PlayerStatus.PLAYING) {
          // The position is read first (it waits for the line's lock), then set only while still PLAYING, so a
          // track that ended meanwhile stays READY.
          val position = framesToMillis(p.getPosition())
          mutableState.update { if (it.status == PlayerStatus.PLAYING) it.copy(positionMillis = position) else it }
        } else if (mutableState.value.status == PlayerStatus.NONE) {
          break
        }
        delay(100)
      }
      // Cleared before the restart check, so play() either starts a new loop itself or is covered
      // by the check below.
      loopRunning = false
      // A play() that saw the flag still set before it was cleared gets its loop here.
      if (mutableState.value.status == PlayerStatus.PLAYING) startPositionLoop()
    }
  }

  private fun framesToMillis(frames: Long): Long =
      if (frameRate > 0f) (frames * 1000.0 / frameRate).toLong() else 0L

  /**
   * 1500 ms at 48000 Hz gives 72000 frames; with frameRate 0 every position maps to frame 0.
   */
  private fun millisToFrames(millis: Long): Long = (millis * frameRate / 1000.0).toLong()

  private fun fail(message: String) {
    // Releasing the player makes its later callbacks stale; the state is replaced whole, so
    // duration and position reset.
    releasePlayer()
    mutableState.value = PlayerState(status = PlayerStatus.ERROR, error = message)
  }

  private fun classify(e: Exception): PlayerLoadFailureClassification = when (e) {
    is AudioFileNotFoundException -> PlayerLoadFailureClassification.FileMissing
    is FolderAccessDeniedException -> PlayerLoadFailureClassification.FolderAccessNeeded
    is UnsupportedAudioFileException, is IllegalArgumentException,
        -> PlayerLoadFailureClassification.DecodeUnsupported
    is LineUnavailableException -> PlayerLoadFailureClassification.LineUnavailable
    else -> PlayerLoadFailureClassification.Unknown
  }

  /**
   * The field is cleared before close, so callbacks raised during close are already stale; close
   * errors are swallowed.
   */
  private fun releasePlayer() {
    val old = player
    player = null
    currentSource = null
    old?.let { runCatching { it.close() } }
  }

  private fun extensionFor(path: String): String = when (path.substringBefore("?").substringBefore("#").substringAfterLast(".", "").lowercase()) {
    "mp3" -> ".mp3"
    "wav" -> ".wav"
    "m4a", "aac" -> ".m4a"
    "aiff", "aif" -> ".aiff"
    "flac" -> ".flac"
    "ogg" -> ".ogg"
    else -> ".audio"
  }

  private fun File.isReadable(): Boolean = exists() && isFile && canRead()

  /**
   * Private IOException subclasses let classify tell a missing file from a folder that needs
   * access.
   */
  private class AudioFileNotFoundException(path: String) : IOException("File not found: $path")
  private class FolderAccessDeniedException(path: String) : IOException("No access to the folder of $path")
}
