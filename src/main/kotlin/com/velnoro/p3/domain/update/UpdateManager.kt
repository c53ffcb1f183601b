/*
 * Runs the desktop in-app update. UpdateManager takes a LatestVersionInfo, passes a begin gate,
 * resolves a signed manifest, then stages the update by a file download, the Flatpak portal or the
 * Windows Store, and records a PendingDesktopUpdate that a restart hands to UpdateState. The
 * generation counter and the last-notified version in preferences let a skip stop work that is
 * still running, and updateInProgress lets only one attempt run at a time. The top-level functions
 * build the manager and keep it in launcher for cancelUpdate, hold the single-instance lock and
 * hand-off directory under the data dir, fetch update documents with host and size checks, and
 * adapt platform probes into the constructor's lambdas.
 */
package com.velnoro.p3.domain.update

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.domain.update.InstallClassifier.isTrustedBundlePath
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.p3.logging.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import com.velnoro.app.openUrl
import com.velnoro.app.platform.features.currentFlavor
import com.velnoro.music.platform.DesktopShell
import com.velnoro.p3.data.room.AppDatabase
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
import kotlin.concurrent.thread
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin

/** The in-app updater as an orchestrator. Each install kind's logic is a separate function. */
class UpdateManager(
    private val currentVersion: String,
    private val preferences: PreferencesRepository,
    feedbackStore: FeedbackStore,
    private val logger: Logger,
    private val json: Json,
    private val sources: List<UpdatePublicKey>,
    private val fetchManifest: (String) -> ByteArray,
    private val downloader: UpdateDownloader,
    installKind: () -> InstallKind,
    private val archProvider: () -> UpdateArch?,
    private val openUrl: (String) -> Unit,
    private val openStore: (String) -> Unit,
    private val bundlePathProvider: () -> Path?,
    private val installPathResolver: (Path, Path, String) -> Path,
    private val verifyBundle: (Path, Path, Boolean, String) -> Boolean,
    private val passwordPromptAvailable: () -> Boolean,
    private val packageInstalled: (String, String) -> Boolean,
    private val flatpakAvailable: () -> Boolean,
    private val flatpakInstallable: () -> Boolean,
    private val flatpakInstalled: () -> Boolean,
    private val store: UpdateStatus,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val downloadDirProvider: () -> Path,
    private val canSelfUpdate: Boolean,
    private val enabled: Boolean,
) : InAppUpdater {
    /**
     * The install kind is probed on first read and then reused. Kotlin's default lazy is
     * synchronized, so concurrent first reads share one result.
     */
    private val installKindLazy = lazy(installKind)
    private val installKind: InstallKind get() = installKindLazy.value
    /**
     * Guards startUpdate so that overlapping requests are dropped rather than queued. The flag is
     * cleared in the coroutine's finally block.
     */
    private val updateInProgress = AtomicBoolean(false)
    /**
     * Only skip increments this counter. Each attempt captures it at its start, and isStillCurrent
     * compares against that value, so a skip made mid-download stops the remaining steps.
     */
    private val generation = AtomicInteger(0)
    /**
     * The last offered version. The retry action and skip read it, so it is set even when
     * auto-update is off.
     */
    @Volatile private var latestInfo: LatestVersionInfo? = null
    /**
     * Set only by setPending once an update is staged. failUpdate and skip clear it, and
     * requestRestart and showPendingPrompt read it.
     */
    @Volatile private var pendingUpdate: PendingDesktopUpdate? = null
    /**
     * Wires the UI actions: restart, skip, retry and open download page. Retry re-runs startUpdate
     * for latestInfo and does nothing while latestInfo is null.
     */
    private val ui = UpdateFeedback(feedbackStore, ::requestRestart, ::skip, { latestInfo?.let(::startUpdate) }, ::openDownloadPage)

    /**
     * WindowsStore installs are accepted only when store.statusCode equals 10, and every other
     * kind is always accepted. The info argument is not read.
     */
    override fun canHandle(info: LatestVersionInfo): Boolean = installKind != InstallKind.WindowsStore || store.statusCode == 10

    /**
     * info is stored before the auto-update check, so a later manual retry or skip still sees it.
     * A version equal to the last-notified one, such as one the user skipped, is never started
     * automatically.
     */
    override fun onAvailable(info: LatestVersionInfo) {
        latestInfo = info
        if (!preferences.isAutoUpdateEnabled()) return
        if (preferences.getLastNotifiedVersion() != info.version) startUpdate(info, silent = true)
    }

    /**
     * A user-requested start runs non-silently and, unlike onAvailable, ignores the last-notified
     * version.
     */
    override fun startUpdate(info: LatestVersionInfo) {
        latestInfo = info
        startUpdate(info, silent = false)
    }

    /**
     * Returns true when UpdateState holds no handler. A MacDirect handler needs self-update
     * support, a staged bundle, a known bundle path and a passing verifyBundle, and a null at any
     * step yields false through `== true`. Deb and Rpm need an artifact URL. Kinds not listed
     * return false.
     */
    fun isPendingInstallable(): Boolean {
        val pending = UpdateState.handler ?: return true
        return when (pending.kind) {
            InstallKind.MacDirect -> canSelfUpdate && pending.stagedBundle?.let {
                val trustedBundle = bundlePathProvider() ?: return@let false
                verifyBundle(Path.of(it), trustedBundle, pending.relaunch, pending.version)
            } == true
            InstallKind.LinuxDeb, InstallKind.LinuxRpm -> pending.artifactUrl?.let { packageInstalled(pending.manifestUrl, it) } == true
            InstallKind.Flatpak -> flatpakInstalled()
            InstallKind.WindowsStore -> store.installResult == WindowsInstallResult.Accepted
            else -> false
        }
    }

    /**
     * Returns the version read from the staged bundle at the persisted pending path. It returns
     * null when self-update or the build is disabled, when no path or version is found, or when
     * isCandidate rejects the version against the current and last-notified versions.
     */
    fun getVerifiedPackagePath(): String? {
        if (!canSelfUpdate || !enabled) return null
        val path = preferences.getPendingPath() ?: return null
        val version = UpdateInstaller.readBundleVersion(Path.of(path).toFile()) ?: return null
        if (!isCandidate(version, currentVersion, preferences.getLastNotifiedVersion())) return null
        val trustedBundle = bundlePathProvider() ?: return null
        if (isTrustedBundlePath(trustedBundle.toString(), trustedBundle.parent?.toFile()?.canWrite() == true)) return null
        return version
    }

    /**
     * Adds a verifyBundle call with relaunch false to the checks above. With the lambda wired in
     * createUpdater, that call reaches launchApply.
     */
    fun getValidatedPackagePath(): String? {
        val version = getVerifiedPackagePath() ?: return null
        val path = preferences.getPendingPath() ?: return null
        val trustedBundle = bundlePathProvider() ?: return null
        return version.takeIf { verifyBundle(Path.of(path), trustedBundle, false, version) }
    }

    /**
     * Re-shows the ready prompt with the restart text for the pending kind. It does nothing when
     * no update is pending, and cancelUpdate calls it after clearing the handler.
     */
    fun showPendingPrompt() {
        val pending = pendingUpdate ?: return
        ui.showReady(restartMessage(pending.kind))
    }

    /**
     * Shows the running-failed message, and only in enabled builds.
     */
    fun showReadyPrompt() {
        if (enabled) ui.showRunningFailed()
    }

    fun clearPendingPath() = preferences.setPendingPath(null)

    fun hasPendingUpdate(): Boolean = pendingUpdate != null

    // The version the user last acted on (notified, skipped or installed).
    fun actedOnVersion(): String? = preferences.getLastNotifiedVersion()

    /**
     * Order matters here. Disabled builds return before the in-progress flag is touched, and a
     * failed compareAndSet drops the call. Work runs on the injected dispatcher. Any Exception,
     * including an UpdateException from installMacDirect, is logged and shown through failUpdate
     * with its message, or with MSG_UPDATE_FAILED when the message is null.
     */
    private fun startUpdate(info: LatestVersionInfo, silent: Boolean) {
        if (!enabled) return
        if (!updateInProgress.compareAndSet(false, true)) return
        if (!silent) ui.showPreparing()
        scope.launch(dispatcher) {
            try {
                if (runInstallGate(silent)) handleUpdate(info, installKind, silent)
            } catch (error: Exception) {
                logger.errorWithThrowable("DesktopUpdate", "Update failed", error)
                failUpdate(error.message ?: MSG_UPDATE_FAILED)
            } finally {
                updateInProgress.set(false)
            }
        }
    }

    /**
     * The trusted-bundle flag is false when no bundle path exists. Only Continue returns true.
     * Every other gate result does its UI work here and ends the attempt. MoveToApplications
     * reports whether the bundle's parent folder is named "Applications".
     */
    private fun runInstallGate(silent: Boolean): Boolean {
        val trustedBundle = bundlePathProvider()
        val gate = beginGate(installKind, silent, trustedBundle?.let { isTrustedBundlePath(it.toString(), it.parent?.toFile()?.canWrite() == true) } == true)
        when (gate) {
            UpdateBeginGate.Stop -> Unit
            UpdateBeginGate.OpenStore -> {
                ui.dismissAvailable()
                openStore(appStoreUrl())
            }
            UpdateBeginGate.MoveToApplications -> ui.showCannotSelfUpdate(trustedBundle?.parent?.fileName?.toString() == "Applications")
            UpdateBeginGate.DownloadPage -> offerDownloadPage(silent)
            UpdateBeginGate.Continue -> return true
        }
        return false
    }

    /**
     * The generation is captured before the network work, so a skip made during resolve or
     * download discards the result.
     */
    private fun handleUpdate(info: LatestVersionInfo, kind: InstallKind, silent: Boolean) {
        val start = generation.get()
        // Kotlin reads this as (neither Deb nor Rpm) || passwordPromptAvailable(). A Deb or Rpm
        // install without a password prompt falls through to the code below. There, silent runs
        // end quietly, and user runs open the download page and then fail.
        if (kind != InstallKind.LinuxDeb && kind != InstallKind.LinuxRpm || passwordPromptAvailable()) {
            val outcome = resolve(info, kind, archProvider(), fetchManifest, json, sources)
            // A result that arrives after a skip, or after its version was dismissed, is dropped
            // without any UI.
            if (!isStillCurrent(start, info.version)) return
            when (outcome) {
                VerificationResult.Unsigned -> offerDownloadPage(silent)
                is VerificationResult.Rejected -> {
                    logger.warn("DesktopUpdate") { "Signed manifest rejected: ${outcome.reason}" }
                    offerDownloadPage(silent)
                }
                is VerificationResult.Ready -> {
                    // A manifest whose version equals the current version, for example current
                    // 2.1.0 with manifest 2.1.0, is not installed, and the download page is
                    // offered instead.
                    if (!Version.isNewerThan(outcome.manifest.version, currentVersion)) {
                        offerDownloadPage(silent)
                        return
                    }
                    when (val method = outcome.plan) {
                        UpdatePlan.DownloadPage -> offerDownloadPage(silent)
                        is UpdatePlan.File -> downloadAndInstall(outcome, method.file, kind, start)
                        UpdatePlan.Flatpak -> installFlatpak(outcome, silent, start)
                        UpdatePlan.WindowsStore -> installFromStore(outcome, start)
                    }
                }
            }
            return
        }
        if (!silent) {
            openDownloadPage()
            failUpdate(MSG_NO_PASSWORD_PROMPT)
        }
    }

    /**
     * The download goes to a file in the download dir named from the version and URL. The
     * downloader receives the expected size and SHA-256. Progress falls back to file.size when the
     * downloader reports no total. Only MacDirect and Deb/Rpm continue after the download, and
     * other kinds finish without any UI.
     */
    private fun downloadAndInstall(outcome: VerificationResult.Ready, file: UpdateFile, kind: InstallKind, start: Int) {
        val version = outcome.manifest.version
        val downloaded = downloadDirProvider().resolve(stagedFileName(version, file.url))
        try {
            ui.reportProgress(0, file.size)
            downloader.download(file.url, downloaded, file.size, file.sha256) { done, total ->
                ui.reportProgress(done, total ?: file.size)
            }
            if (isStillCurrent(start, version)) {
                when (kind) {
                    InstallKind.MacDirect -> installMacDirect(outcome, file, downloaded, start)
                    InstallKind.LinuxDeb, InstallKind.LinuxRpm -> {
                        setPending(outcome, kind, file.url, null)
                        ui.showReady(restartMessage(kind))
                    }
                    else -> Unit
                }
            }
        } finally {
            // Runs on every path, including failures and skips. The downloaded archive therefore
            // never outlives this call, and MacDirect must finish with it inside
            // installPathResolver first.
            Files.deleteIfExists(downloaded)
        }
    }

    /**
     * An UpdateException thrown here reaches the catch in startUpdate and becomes the shown
     * failure message.
     */
    private fun installMacDirect(outcome: VerificationResult.Ready, file: UpdateFile, downloaded: Path, start: Int) {
        val version = outcome.manifest.version
        if (!canSelfUpdate) throw UpdateException("This copy of Tangle can't install updates")
        ui.showStatus(MSG_CHECKING_UPDATE)
        val trustedBundle = bundlePathProvider() ?: throw UpdateException("Tangle.app was not found")
        // In createUpdater this is extractAndVerify, which returns the staging target built from
        // the downloaded archive and the installed bundle.
        val target = installPathResolver(downloaded, trustedBundle, version)
        // A skip made during extraction removes the freshly staged directory instead of recording
        // it.
        if (!isStillCurrent(start, version)) {
            deleteStagingDirectory(target.toString())
            return
        }
        // The staged path is persisted so that getVerifiedPackagePath can find it in a later run.
        // setPending then makes it restartable in this run.
        preferences.setPendingPath(target.toString())
        setPending(outcome, InstallKind.MacDirect, file.url, target.toString())
        ui.showReady(restartMessage(InstallKind.MacDirect))
    }

    /**
     * An install without a Flatpak origin remote gets the download page. flatpakInstallable runs
     * the portal update before the skip check. When it fails, silent runs only dismiss the prompt,
     * and user runs show a failure.
     */
    private fun installFlatpak(outcome: VerificationResult.Ready, silent: Boolean, start: Int) {
        if (!flatpakAvailable()) {
            offerDownloadPage(silent)
            return
        }
        ui.showStatus(MSG_DOWNLOADING)
        if (flatpakInstallable() && isStillCurrent(start, outcome.manifest.version)) {
            setPending(outcome, InstallKind.Flatpak, null, null)
            ui.showReady(restartMessage(InstallKind.Flatpak))
        } else if (silent) {
            ui.dismissAvailable()
        } else {
            failUpdate(MSG_FLATPAK_FAILED)
        }
    }

    /**
     * A Store that is not installed fails even for silent runs. A skipped attempt ends with no UI.
     */
    private fun installFromStore(outcome: VerificationResult.Ready, start: Int) {
        ui.showStatus(MSG_DOWNLOADING)
        if (!store.isInstalled) {
            failUpdate(MSG_STORE_FAILED)
        } else if (isStillCurrent(start, outcome.manifest.version)) {
            setPending(outcome, InstallKind.WindowsStore, null, null)
            ui.showReady(restartMessage(InstallKind.WindowsStore))
        }
    }

    private fun setPending(outcome: VerificationResult.Ready, kind: InstallKind, artifactUrl: String?, stagedBundle: String?) {
        // relaunch is always true here. manifest.version and outcome.url identify the update, and
        // artifactUrl and stagedBundle are null for Store and Flatpak installs.
        pendingUpdate = PendingDesktopUpdate(kind, outcome.manifest.version, outcome.url, artifactUrl, stagedBundle, true)
    }

    /**
     * requestRestart is reached from the ready prompt's restart action.
     */
    private fun requestRestart() {
        val pending = pendingUpdate
        when {
            pending == null -> failUpdate(MSG_NO_LONGER_READY)
            (pending.kind == InstallKind.LinuxDeb || pending.kind == InstallKind.LinuxRpm) && !passwordPromptAvailable() -> {
                openDownloadPage()
                failUpdate(MSG_NO_PASSWORD_PROMPT)
            }
            else -> {
                // The handler is published with relaunch set before the callback is read. When
                // setCompletionCallback was never called, the handler is cleared again and a
                // failure is shown.
                UpdateState.handler = pending.copy(relaunch = true)
                val completion = UpdateState.completionCallback
                if (completion == null) {
                    UpdateState.handler = null
                    return failUpdate(MSG_RESTART_FAILED)
                }
                ui.showStatus(MSG_WAITING_TO_RESTART)
                // Runs on the thread that invoked the restart action.
                completion()
            }
        }
    }

    /**
     * Clears both the handler and the pending update, so hasActiveUpdate and hasPendingUpdate
     * report false afterwards.
     */
    private fun failUpdate(message: String) {
        UpdateState.handler = null
        pendingUpdate = null
        ui.showFailed(message)
    }

    /**
     * The generation is bumped first, so running work stops at its next isStillCurrent check.
     * Recording the version as last-notified stops onAvailable from auto-starting it again and
     * makes isStillCurrent false for it.
     */
    private fun skip() {
        generation.incrementAndGet()
        UpdateState.handler = null
        pendingUpdate = null
        val stagedPath = preferences.getPendingPath()
        preferences.setPendingPath(null)
        stagedPath?.let(::deleteStagingDirectory)
        latestInfo?.version?.let(preferences::setLastNotifiedVersion)
        ui.dismissAvailable()
    }

    // True while no skip happened since `start` and the version was not dismissed.
    private fun isStillCurrent(start: Int, version: String?) =
        generation.get() == start && preferences.getLastNotifiedVersion() != version

    /**
     * Silent attempts never open the download page or dismiss anything, so background checks stay
     * invisible.
     */
    private fun offerDownloadPage(silent: Boolean) {
        if (silent) return
        ui.dismissAvailable()
        openDownloadPage()
    }

    private fun openDownloadPage() = openUrl(DOWNLOAD_URL)

    /**
     * MacDirect, and any kind not listed, gets the generic restart text.
     */
    private fun restartMessage(kind: InstallKind): String = when (kind) {
        InstallKind.LinuxDeb, InstallKind.LinuxRpm -> MSG_RESTART_PROMPT_PACKAGE
        InstallKind.Flatpak -> MSG_RESTART_PROMPT_FLATPAK
        InstallKind.WindowsStore -> MSG_RESTART_PROMPT_STORE
        else -> MSG_RESTART_PROMPT
    }

    /**
     * User-facing texts passed to the feedback UI, plus the download page address used by
     * openDownloadPage.
     */
    private companion object {
        const val DOWNLOAD_URL = "https://downloads.example/product/download.html"
        const val MSG_UPDATE_FAILED = "Update failed"
        const val MSG_CHECKING_UPDATE = "Checking the update"
        const val MSG_DOWNLOADING = "Downloading update"
        const val MSG_FLATPAK_FAILED = "This Flatpak could not be updated."
        const val MSG_STORE_FAILED = "The Store did not download the update."
        const val MSG_NO_LONGER_READY = "The update is no longer ready."
        const val MSG_NO_PASSWORD_PROMPT = "No password prompt is available. Download the package instead."
        const val MSG_RESTART_FAILED = "Tangle could not restart."
        const val MSG_WAITING_TO_RESTART = "Waiting to restart"
        const val MSG_RESTART_PROMPT_PACKAGE = "Restart to install the update. Tangle will ask for your password."
        const val MSG_RESTART_PROMPT_FLATPAK = "Restart to update this Flatpak."
        const val MSG_RESTART_PROMPT_STORE = "Restart to let the Store finish the update."
        const val MSG_RESTART_PROMPT = "Restart to finish updating Tangle."
    }
}

/**
 * One lock object for the process, shared by every consumeHandoff call.
 */
private val instanceLock = InstanceLock()

/**
 * Lock wait used on a normal start.
 */
private val HANDOFF_TIMEOUT = 2.seconds

// Used while an update attempt marker is present.
private val LONG_HANDOFF_TIMEOUT = 30.seconds

/**
 * Upper bound for delivering one payload in queueHandoff.
 */
private val HANDOFF_SEND_TIMEOUT = 5.seconds

/**
 * Tries to become the primary instance; the primary then drains pending
 * hand-offs. Returns whether this instance is the primary.
 */
fun consumeHandoff(): Boolean {
    // When the data dir cannot be resolved, this instance is treated as not primary.
    val dir = runCatching { Path.of(tangleDataDir()) }.getOrNull() ?: return false
    // While the attempted-version marker holds a non-blank version, the lock wait stretches from 2
    // to 30 seconds.
    val timeout = if (readVersionFile(attemptedVersionFile()) != null) LONG_HANDOFF_TIMEOUT else HANDOFF_TIMEOUT
    val primary = instanceLock.tryAcquire(dir, timeout)
    // Errors while draining are swallowed, and the instance still reports itself as primary.
    if (primary) runCatching { handoffStore(dir).drain() }
    return primary
}

/**
 * Sends [payload] through the hand-off directory; `false` when that fails.
 */
fun queueHandoff(payload: String?): Boolean {
    // Any failure to resolve the dir or to send gives false instead of throwing.
    val dir = runCatching { Path.of(tangleDataDir()) }.getOrNull() ?: return false
    return runCatching {
        handoffStore(dir).send(payload, HANDOFF_SEND_TIMEOUT)
    }.getOrDefault(false)
}

/**
 * Passes pending hand-off payloads to [onEach].
 */
fun drainHandoff(onEach: (String?) -> Unit) {
    // Without a data dir nothing is delivered. Errors from listen are not caught here.
    val dir = runCatching { Path.of(tangleDataDir()) }.getOrNull() ?: return
    handoffStore(dir).listen(onEach)
}

/**
 * consumeHandoff, queueHandoff and drainHandoff all share this one hand-off directory under the
 * data dir.
 */
private fun handoffStore(dir: Path): InstanceHandoff = InstanceHandoff(dir.resolve("instance-handoff"))

fun hasActiveUpdate(): Boolean = UpdateState.handler != null

/**
 * Clears the handler and then shows the launcher's pending prompt again, because pendingUpdate
 * itself is kept. It does nothing beyond clearing when createUpdater never ran.
 */
fun cancelUpdate() { UpdateState.handler = null; launcher?.showPendingPrompt() }

/**
 * requestRestart calls this callback after publishing the handler.
 */
fun setCompletionCallback(callback: () -> Unit) { UpdateState.completionCallback = callback }

/**
 * Nothing is removed when no bundle path is found.
 */
internal fun clearDownloadDirectory() {
    val currentVersionPath = InstallProbe.bundlePath() ?: return
    removePrevious(currentVersionPath)
}

/**
 * The work runs on a daemon thread, so it never keeps the JVM alive.
 */
internal fun launchUpdateAsync(koin: Koin, currentVersion: String) {
    thread(name = "update-launch", isDaemon = true) {
        // The update store is only asked once the database answers a query.
        val warmUp =
            runCatching {
                val database = koin.get<AppDatabase>()
                // The query result is ignored, and only its success matters.
                runBlocking { database.trackDao.getTrackById(-1L) }
            }
        // Any failure, including a missing AppDatabase, skips recording the version.
        if (warmUp.isFailure) return@thread
        // Recording is skipped silently when no UpdateStateStore is registered.
        koin.getOrNull<UpdateStateStore>()?.recordVersion(currentVersion)
    }
}

/**
 * Set by createUpdater, and the last call wins.
 */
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
    // canSelfUpdate comes from apiGated and enabled from the release-flavor check. openUrl goes to
    // the app's openUrl and openStore goes to DesktopShell.openTarget.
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
    launcher = manager
    return UpdateStateStore(manager)
}

internal fun fetchUpdateBytes(url: String): ByteArray {
    // The host is checked before any request is sent.
    require(UpdateUrls.isDownloadHost(url)) { "Refusing $url" }
    val request =
        HttpRequest
            .newBuilder(URI.create(url))
            .timeout(java.time.Duration.ofSeconds(30))
            .GET()
            .build()
    val response = newHttpClient().send(request, HttpResponse.BodyHandlers.ofInputStream())
    response.body().use { body ->
        val landedUrl = response.uri().toString()
        // Compares the host of the final response URI with that of the requested URL.
        check(UpdateUrls.extractHost(landedUrl) == UpdateUrls.extractHost(url)) { "Redirect left the download host" }
        check(response.statusCode() == 200) { "HTTP ${response.statusCode()}" }
        // Reads one byte beyond the limit so that an oversized body can be detected. A 2 MB body
        // yields 1,048,577 bytes and fails, while exactly 1,048,576 bytes passes.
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
    // Both URLs must pass isReleaseUrl before anything is launched.
    if (!UpdateUrls.isReleaseUrl(platformUrl) || !UpdateUrls.isReleaseUrl(sha256Url)) return false
    // The relaunch target is the app bundle located from the running code source.
    val bundle = ProcessRelauncher.findAppBundle(RestartEnvironment.create().codeSource) ?: return false
    val command =
        UpdateShell.buildApplyScript(
            pid = ProcessHandle.current().pid(),
            stagedFile = platformUrl,
            targetPath = sha256Url,
            relaunchPath = bundle.absolutePath,
        )
    return try {
        // Any launch exception becomes false.
        UpdateShell.launchDetached(command)
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * createUpdater wires this as flatpakInstalled. It runs latestVersionCommand detached and returns
 * false on any exception.
 */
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
    // When apiGated is false this never launches anything and always returns false.
    if (!apiGated) return false
    return launchApply(bundle, scratch, relaunch, prev)
}

/**
 * createUpdater uses this as passwordPromptAvailable.
 */
private fun isUpdateEnabled(): Boolean = InstallProbe.isAuthenticationAgentRunning()

/**
 * Backs flatpakAvailable, which is true only when the Flatpak info has an origin remote.
 */
private fun isSupportedInstall(): Boolean = InstallClassifier.hasOriginRemote(InstallProbe.readFlatpakInfo())

private fun isPreviousKept(): Boolean = runPortalUpdate()

/**
 * Yields null when the data dir cannot be resolved.
 */
private fun attemptedVersionFile(): Path? =
    runCatching { Path.of(tangleDataDir(), "update-attempted-version") }.getOrNull()

private fun keepPreviousFile(): Path? =
    runCatching { Path.of(tangleDataDir(), "update-keep-previous") }.getOrNull()

/**
 * Returns null for a null path, a non-regular file, a read error or whitespace-only content.
 * Otherwise it returns the trimmed text, so "  1.2.3\n" becomes "1.2.3".
 */
private fun readVersionFile(path: Path?): String? =
    if (path == null || !Files.isRegularFile(path)) null else runCatching { Files.readString(path).trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
