package com.velnoro.p3.domain.update

import com.velnoro.app.openUrl
import com.velnoro.app.platform.features.currentFlavor
import com.velnoro.music.platform.DesktopShell
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.p3.logging.Logger
import com.velnoro.p3.platform.bundle.ProcessRelauncher
import com.velnoro.p3.platform.bundle.RestartEnvironment
import com.velnoro.p3.domain.update.PortalUpdater.latestVersionCommand
import com.velnoro.p3.domain.update.PortalUpdater.runPortalUpdate
import com.velnoro.p3.domain.update.UpdateInstaller.extractAndVerify
import com.velnoro.p3.domain.update.UpdateInstaller.launchApply
import com.velnoro.p3.domain.update.UpdateInstaller.removePrevious
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver.tangleDataDir
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.koin.core.Koin

/**
 * One lock per process, shared by every consumeHandoff call.
 */
private val instanceLock = InstanceLock()

private val HANDOFF_TIMEOUT = 2.seconds

// Used while an update attempt marker is present.
private val LONG_HANDOFF_TIMEOUT = 30.seconds

private val HANDOFF_SEND_TIMEOUT = 5.seconds

/**
 * Tries to become the primary instance; the primary then drains pending
 * hand-offs. Returns whether this instance is the primary.
 */
fun consumeHandoff(): Boolean {
    // If the data directory cannot be resolved, this instance reports itself as not primary and
    // drains nothing.
    val dir = runCatching { Path.of(tangleDataDir()) }.getOrNull() ?: return false
    // A blank or unreadable marker counts as absent, so it gets the short timeout.
    val timeout = if (readVersionFile(attemptedVersionFile()) != null) LONG_HANDOFF_TIMEOUT else HANDOFF_TIMEOUT
    val primary = instanceLock.tryAcquire(dir, timeout)
    // Drain failures are swallowed; the instance stays primary even if draining threw.
    if (primary) runCatching { handoffStore(dir).drain() }
    return primary
}

/**
 * Sends [payload] through the hand-off directory; `false` when that fails.
 */
fun queueHandoff(payload: String?): Boolean {
    val dir = runCatching { Path.of(tangleDataDir()) }.getOrNull() ?: return false
    return runCatching {
        handoffStore(dir).send(payload, HANDOFF_SEND_TIMEOUT)
    }.getOrDefault(false)
}

/**
 * Passes pending hand-off payloads to [onEach].
 */
fun drainHandoff(onEach: (String?) -> Unit) {
    val dir = runCatching { Path.of(tangleDataDir()) }.getOrNull() ?: return
    handoffStore(dir).listen(onEach)
}

/**
 * Each call makes a new InstanceHandoff over the same "instance-handoff" subdirectory.
 */
private fun handoffStore(dir: Path): InstanceHandoff = InstanceHandoff(dir.resolve("instance-handoff"))

fun hasActiveUpdate(): Boolean = UpdateState.handler != null

/**
 * Clears the handler first; if createUpdater never ran, launcher is null and only the handler is
 * cleared.
 */
fun cancelUpdate() { UpdateState.handler = null; launcher?.showPendingPrompt() }

fun setCompletionCallback(callback: () -> Unit) { UpdateState.completionCallback = callback }

internal fun clearDownloadDirectory() {
    val currentVersionPath = InstallProbe.bundlePath() ?: return
    removePrevious(currentVersionPath)
}

internal fun launchUpdateAsync(koin: Koin, currentVersion: String) {
    thread(name = "update-launch", isDaemon = true) {
        // The update store is only asked once the database answers a query.
        val warmUp =
            runCatching {
                val database = koin.get<AppDatabase>()
                // The looked-up id is only a probe and the result is discarded; a failing query
                // skips the update check for this launch.
                runBlocking { database.trackDao.getTrackById(-1L) }
            }
        if (warmUp.isFailure) return@thread
        // With no UpdateStateStore registered, no check runs.
        koin.getOrNull<UpdateStateStore>()?.recordVersion(currentVersion)
    }
}

private var launcher: UpdateManager? = null

/**
 * Builds the desktop [UpdateManager], keeps it for [cancelUpdate] and wraps it
 * in an [UpdateStateStore].
 */
internal fun createUpdater(
    currentVersion: String,
    dataRepository: PreferencesRepository,
    feedback: FeedbackStore,
    logger: Logger,
    json: Json,
    appContext: CoroutineScope,
    platformCadence: UpdateStatus,
    apiGated: Boolean,
    isReleaseFlavor: Boolean = UpdateGate.isReleaseFlavor(currentFlavor()),
): UpdateStateStore {
    val manager =
        UpdateManager(
            currentVersion = currentVersion,
            preferences = dataRepository,
            feedbackStore = feedback,
            logger = logger,
            json = json,
            sources = TrustedKeyRing.trustedKeys,
            fetchManifest = ::fetchUpdateBytes,
            downloader = UpdateDownloader(),
            installKind = ::currentInstallKind,
            archProvider = ::currentArch,
            openUrl = ::reportUpdateError,
            openStore = ::showUpdateMessage,
            bundlePathProvider = ::currentDownloadPath,
            installPathResolver = ::stageUpdate,
            // Called with the staged bundle first and the installed bundle second.
            verifyBundle = { scratch, bundle, relaunch, prev ->
                applyStagedUpdate(apiGated, bundle, scratch, relaunch, prev)
            },
            passwordPromptAvailable = ::isUpdateEnabled,
            packageInstalled = { platformUrl, sha256Url -> launchUpdaterProcess(platformUrl, sha256Url) },
            flatpakAvailable = ::isSupportedInstall,
            flatpakInstallable = ::isPreviousKept,
            flatpakInstalled = ::restartUpdater,
            store = platformCadence,
            scope = appContext,
            dispatcher = Dispatchers.IO,
            downloadDirProvider = ::updateDownloadDirectory,
            canSelfUpdate = apiGated,
            enabled = isReleaseFlavor,
        )
    // A later createUpdater call replaces this manager as the one cancelUpdate prompts.
    launcher = manager
    return UpdateStateStore(manager)
}

internal fun fetchUpdateBytes(url: String): ByteArray {
    // Rejects other hosts with IllegalArgumentException before any request is sent.
    require(UpdateUrls.isDownloadHost(url)) { "Refusing $url" }
    val request =
        HttpRequest
            .newBuilder(URI.create(url))
            .timeout(java.time.Duration.ofSeconds(30))
            .GET()
            .build()
    val response = newHttpClient().send(request, HttpResponse.BodyHandlers.ofInputStream())
    // use closes the body stream on every path, including the failed checks below.
    response.body().use { body ->
        val landedUrl = response.uri().toString()
        // response.uri() is the URI after redirects, so a redirect to another host fails here even
        // when the final status is 200.
        check(UpdateUrls.extractHost(landedUrl) == UpdateUrls.extractHost(url)) { "Redirect left the download host" }
        check(response.statusCode() == 200) { "HTTP ${response.statusCode()}" }
        // Reads at most one byte past the 1 MiB limit to tell "exactly 1,048,576 bytes" (accepted)
        // from anything longer (rejected) without buffering the whole body.
        val bytes = body.readNBytes(1_048_577)
        check(bytes.size <= 1_048_576) { "Update document is too large" }
        return bytes
    }
}

/**
 * Spawns the detached updater for the current app bundle. Returns false when
 * either url is not a release url, no bundle is found or the launch fails.
 */
internal fun launchUpdaterProcess(
    platformUrl: String,
    sha256Url: String,
): Boolean {
    // Both urls are checked before the bundle lookup, so a bad url never reaches the apply script.
    if (!UpdateUrls.isReleaseUrl(platformUrl) || !UpdateUrls.isReleaseUrl(sha256Url)) return false
    val bundle = ProcessRelauncher.findAppBundle(RestartEnvironment.create().codeSource) ?: return false
    val command =
        UpdateShell.buildApplyScript(
            pid = ProcessHandle.current().pid(),
            stagedFile = platformUrl,
            targetPath = sha256Url,
            relaunchPath = bundle.absolutePath,
        )
    return try {
        UpdateShell.launchDetached(command)
        true
    } catch (_: Exception) {
        false
    }
}

internal fun restartUpdater(): Boolean = try {
        UpdateShell.launchDetached(latestVersionCommand())
        true
    } catch (_: Exception) {
        false
    }

/**
 * Path to the version-attempt marker (`update-attempted-version`), or `null`
 * when it cannot be resolved.
 */
fun attemptedVersionPath(): Path? = attemptedVersionFile()

/** Reads [path], or `null` when absent or blank. */
fun readVersion(path: Path?): String? = readVersionFile(path)

/** Path to the keep-previous marker (`update-keep-previous`). */
fun keepPreviousPath(): Path? = keepPreviousFile()

private fun currentInstallKind(): InstallKind = InstallClassifier.classify(InstallProbe.probeInstallFacts())

/**
 * A missing os.arch property is passed on as an empty string.
 */
private fun currentArch(): UpdateArch? = InstallClassifier.parseArch(System.getProperty("os.arch") ?: "")

private fun reportUpdateError(url: String) { openUrl(url) }

private fun showUpdateMessage(target: String) { DesktopShell.openTarget(target) }

private fun currentDownloadPath(): Path? = InstallProbe.bundlePath()

private fun stageUpdate(archive: Path, currentVersionPath: Path, sha256Hex: String): Path =
    extractAndVerify(archive, currentVersionPath, sha256Hex)

/**
 * Launches the apply step only when [apiGated] is set.
 */
private fun applyStagedUpdate(
    apiGated: Boolean,
    bundle: Path,
    scratch: Path,
    relaunch: Boolean,
    prev: String,
): Boolean {
    // Without the gate the apply step never launches and the update reports failure.
    if (!apiGated) return false
    return launchApply(bundle, scratch, relaunch, prev)
}

private fun isUpdateEnabled(): Boolean = InstallProbe.isAuthenticationAgentRunning()

private fun isSupportedInstall(): Boolean = InstallClassifier.hasOriginRemote(InstallProbe.readFlatpakInfo())

private fun isPreviousKept(): Boolean = runPortalUpdate()

private fun attemptedVersionFile(): Path? =
    runCatching { Path.of(tangleDataDir(), "update-attempted-version") }.getOrNull()

private fun keepPreviousFile(): Path? =
    runCatching { Path.of(tangleDataDir(), "update-keep-previous") }.getOrNull()

private fun readVersionFile(path: Path?): String? =
    if (path == null || !Files.isRegularFile(path)) null else runCatching { Files.readString(path).trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
