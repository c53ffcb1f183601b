/*
 * Runs a background worker that takes Bandcamp purchase downloads queued for this device on the
 * backend and saves them to the chosen download folder. start() gates a run loop on a feature flag
 * and sign-in; the loop wakes on a conflated trigger or a timeout and calls checkDownloads, which
 * claims each queued job and hands it to processJob. processJob runs download() inside runTracked
 * so that cancelJob can stop it through trackedJob and activeJobIds. download() reads the Bandcamp
 * page, picks a format, polls until the archive is prepared, streams it into staging, extracts it,
 * writes a manifest, imports the tracks and starts a background sync. Progress is shown as
 * feedback notices, published through state and reported to the backend.
 */
package com.velnoro.platform.bandcampdownloads

import com.velnoro.app.data.file.isFolderUri
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.DataTopic
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.p3.logging.Logger
import com.velnoro.platform.auth.AuthEvent
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthEventSource
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource

/**
 * Implements DownloadStatusSource by publishing the download in progress, or null when idle,
 * through state.
 */
@OptIn(ExperimentalTime::class)
class BandcampDownloadWorker(
    private val client: BandcampDownloadClient,
    private val syncLabel: SyncLabel,
    private val flags: DevOptionsFlagStateSource,
    private val authEvents: AuthEventSource,
    private val authState: AuthStateService,
    private val preferences: PreferencesRepository,
    private val pathSetting: PathSetting,
    private val gateway: BandcampDownloadGateway,
    private val httpClient: HttpClient,
    private val importer: BandcampPurchaseImporter,
    private val syncService: BackgroundSyncService,
    private val feedback: FeedbackStore,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val deviceId: String,
    /**
     * Whether the user is signed in; queue checks are skipped while it is false.
     * `null` means "assume signed in".
     */
    private val signedIn: StateFlow<Boolean>?,
    /**
     * When non-null, `Tracks` and `Sources` topic broadcasts nudge a queue check.
     */
    private val topics: TopicObserver?,
    /**
     * Gives the feedback id for a release's in-progress download notice. `null`
     * shows that notice without a shared id.
     */
    private val requests: BandcampDownloadRequests?,
) : DownloadStatusSource {
    companion object {
        /** Pause between polls of Bandcamp's archive preparation. */
        private val PREPARE_POLL_INTERVAL = 3.seconds

        /** Wait before retrying a failed index report. */
        private val INDEX_RETRY_INTERVAL = 1.minutes

        /** How often a full check (device and index report) runs; also the idle wait between queue checks. */
        private val FULL_CHECK_INTERVAL = 1.hours

        /** How often the download folder setting is looked at for changes. */
        private val FOLDER_CHECK_INTERVAL = 20.seconds

        /** Data topics whose broadcast triggers a queue check. */
        private val REFRESH_TOPICS = setOf(DataTopic.Tracks, DataTopic.Sources)

        /** Delay after a topic broadcast before the queue is checked; a burst triggers one check. */
        private val BROADCAST_DELAY = 2.seconds
    }

    /** Thrown when a cloud download can't proceed; [code] is reported back to the
     *  backend as the failure reason. */
    internal class DownloadException(val code: String) : Exception(code)
    /**
     * Outer coroutine from start(). While it is active, start() returns early; once it has
     * completed or been cancelled, start() can launch it again.
     */
    private var job: Job? = null

    /**
     * The download running now, or null between jobs. It is written by runTracked and read by
     * cancelJob, which can run on another coroutine or thread.
     */
    @Volatile
    private var trackedJob: ActiveDownloadJob? = null

    /** Wakes the run loop early for a queue check. Conflated: one pending wake is enough. */
    private val trigger = Channel<Unit>(Channel.Factory.CONFLATED)

    /** Ids of jobs cancelled for this device. A cancelled job is skipped or stopped. */
    private val activeJobIds = AtomicReference<Set<String>>(emptySet())

    /**
     * Set with a null percent when a job is claimed, updated with each progress percent, and reset
     * to null in processJob's finally block.
     */
    private val current = MutableStateFlow<ActiveDownload?>(null)

    override val state: StateFlow<ActiveDownload?> = current.asStateFlow()

    /**
     * Whether the last index report failed, so the run loop retries it after
     * [INDEX_RETRY_INTERVAL].
     */
    @Volatile
    private var failedLastPass = false

    /**
     * Serializes the background syncs started by syncInBackground, so a second sync waits until
     * the first has finished.
     */
    private val mutex = Mutex()

    private fun jobIdsSnapshot(): Set<String> = activeJobIds.get()

    /**
     * Compare-and-set loop. If another thread replaces the set between get and compareAndSet, the
     * swap fails and the loop retries on the newer set. For example, {a} with b cancelled becomes
     * {a, b}, and then clearing a gives {b}.
     */
    private fun markCancelled(jobId: String, cancelled: Boolean) {
        while (true) {
            val ids = activeJobIds.get()
            if (activeJobIds.compareAndSet(ids, if (cancelled) ids + jobId else ids - jobId)) break
        }
    }

    /** Starts the worker: listens for auth events and runs the download loop
     *  while the feature is enabled and the user is authenticated. Does nothing
     *  if already running. */
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            // Auth events are collected whether or not the download loop is active, so
            // cancellations are still recorded while it is off.
            launch {
                authEvents.events.collect { event ->
                    handleAuthEvent(event)
                }
            }
            // distinctUntilChanged stops repeated true values from restarting the loop. When the
            // value turns false, collectLatest cancels the running runLoop together with its child
            // coroutines.
            combine(flags.bandcampPurchaseDownloadsEnabled, authState.state.map { it is AuthState.SignedIn }) { enabled, authenticated -> enabled && authenticated }
                .distinctUntilChanged()
                .collectLatest { active ->
                    if (active) runLoop()
                }
        }
    }

    /**
     * Routes an auth event.
     *
     * - [AuthEvent.Connected] — check the queue now.
     * - [AuthEvent.DownloadJobQueued] for this device — check the queue now.
     * - [AuthEvent.DownloadJobCancelled] for this device — cancel that job.
     */
    fun handleAuthEvent(event: AuthEvent) {
        // Event device ids are compared with the sync label, not with the deviceId constructor
        // value.
        val label = syncLabel.label
        when (event) {
            AuthEvent.Connected -> {
                // trySend on a conflated channel never suspends, and a wake sent while another is
                // pending merges with it.
                trigger.trySend(Unit)
            }

            is AuthEvent.DownloadJobQueued -> {
                if (event.deviceId == label) trigger.trySend(Unit)
            }

            is AuthEvent.DownloadJobCancelled -> {
                if (event.deviceId == label) cancelJob(event.jobId)
            }

            else -> {}
        }
    }

    /** Marks [jobId] as cancelled and stops its running download unless it is already past the download phase. */
    fun cancelJob(jobId: String) {
        // The id is recorded before the running job is looked at. A runTracked call that has not
        // started its work yet then sees the id and cancels instead of starting.
        markCancelled(jobId, true)
        // After the archive has finished downloading, tracked.cancelled is true and the work is
        // not cancelled. The id stays in activeJobIds, where download() checks it before and after
        // extraction.
        trackedJob
            ?.takeIf { it.jobId == jobId && !it.cancelled }
            ?.work
            ?.cancel()
    }

    private suspend fun runLoop(): Unit = coroutineScope {
        // A StateFlow emits its current value on collection, so a user who is already signed in
        // causes an immediate wake.
        signedIn?.let { flow ->
            launch {
                flow.collect { authed ->
                    if (authed) trigger.trySend(Unit)
                }
            }
        }
        // Polls the folder setting every 20 seconds and wakes the loop only when the value has
        // changed since the last poll.
        launch {
            var folder = pathSetting.value
            while (true) {
                delay(FOLDER_CHECK_INTERVAL)
                val latest = pathSetting.value
                if (latest != folder) {
                    folder = latest
                    trigger.trySend(Unit)
                }
            }
        }
        topics?.let { observer ->
            launch {
                // collectLatest cancels the pending delay on each new broadcast, so a burst of
                // broadcasts sends one trigger, 2 seconds after the last one.
                observer.observe(REFRESH_TOPICS).collectLatest {
                    delay(BROADCAST_DELAY)
                    trigger.trySend(Unit)
                }
            }
        }
        // Null makes the first pass a full check.
        var lastFullCheck: TimeSource.Monotonic.ValueTimeMark? = null
        while (isActive) {
            // For example, a full check made 61 minutes ago makes this pass full, while one made
            // 10 minutes ago does not.
            val full = lastFullCheck == null || lastFullCheck.elapsedNow() > FULL_CHECK_INTERVAL
            try {
                checkDownloads(full)
                // Updated only after a successful check, so a failed full check runs as a full
                // check again on the next pass.
                if (full) lastFullCheck = TimeSource.Monotonic.markNow()
            } catch (e: CancellationException) {
                // Cancellation must propagate so that collectLatest can stop the loop. Any other
                // failure is logged and the loop carries on.
                throw e
            } catch (e: Exception) {
                logger.warn("BandcampDownloadWorker") { "Checking for downloads failed: ${e::class.simpleName}" }
            }
            // Waits for a trigger or for the timeout: one minute while the last index report has
            // failed, one hour otherwise. A timeout returns null, which is ignored.
            withTimeoutOrNull(if (failedLastPass) INDEX_RETRY_INTERVAL else FULL_CHECK_INTERVAL) {
                trigger.receive()
            }
            // The retry sets failedLastPass again, so repeated failures keep the one-minute wait.
            if (failedLastPass) reportIndex()
        }
    }

    /** Processes the jobs queued for this device; a [full] check reports the device and index first. */
    suspend fun checkDownloads(full: Boolean) {
        // The device report runs before the sign-in check.
        if (full) reportDevice()
        if (!isSignedIn()) return
        val jobs = client.getDownloadJobs(syncLabel.label)
        for (pending in jobs) {
            // Sign-in is checked again before each job, so signing out stops the queue after the
            // current job.
            if (!isSignedIn()) return
            processJob(pending)
        }
    }

    /**
     * A null flow counts as signed in.
     */
    private fun isSignedIn(): Boolean = signedIn?.value ?: true

    private suspend fun reportIndex() {
        // runCatching also catches CancellationException, so it is rethrown here and is not
        // treated as a failed report.
        val result = runCatching { client.uploadDeviceIndex(syncLabel.label, importer.buildDeviceIndex()) }
        result.exceptionOrNull()?.let { e ->
            if (e is CancellationException) throw e
            logger.warn("BandcampDownloadWorker") {
                "Bandcamp index report failed, trying again soon: ${e.message ?: e::class.simpleName}"
            }
        }
        // Success clears the retry flag and failure sets it.
        failedLastPass = result.isFailure
    }

    /**
     * Failures of the index report are swallowed inside reportIndex. A failing reportDevice call
     * propagates to runLoop, which logs it and leaves lastFullCheck unchanged. The capability is
     * true only when a download folder is set.
     */
    private suspend fun reportDevice() {
        reportIndex()
        client.reportDevice(
            syncLabel.label,
            ReportDeviceRequest(
                syncLabel.detail,
                deviceId,
                DeviceCapabilitiesDto(pathSetting.value != null),
            ),
        )
    }

    private suspend fun processJob(pending: DownloadJobDto) {
        val label = syncLabel.label
        val claimed =
            try {
                // A job whose claim fails with DownloadHttpException is skipped. Any other
                // exception leaves this method and ends the whole pass.
                client.claimDownload(pending.id, label)
            } catch (e: DownloadHttpException) {
                return
            }
        logger.info("BandcampDownloadWorker") { "Downloading $claimed" }
        val title = claimed.release.title
        // If a notice already exists for this release, it is updated in place instead of a second
        // notice being shown.
        val requestId = requests?.forgetRequest(claimed.release.type, claimed.release.id)
        if (requestId != null) {
            feedback.updateFeedback(requestId, progressFeedback(claimed.id, title, null))
        } else {
            feedback.showFeedback(progressFeedback(claimed.id, title, null))
        }
        current.value = ActiveDownload(claimed.id, title, null)
        val result =
            try {
                // Exceptions thrown by download() propagate out of runTracked's coroutineScope and
                // end up in result. A cancellation of the work alone makes runTracked return
                // false.
                runCatching { runTracked(claimed.id) { tracked -> download(claimed, label, tracked) } }
            } finally {
                // Cleared even when the worker itself is being cancelled.
                current.value = null
            }
        val error = result.exceptionOrNull()
        // The worker is shutting down: the notice is removed and no completion is reported to the
        // backend.
        if (error is CancellationException) {
            feedback.removeFeedback(feedbackId(claimed.id))
            throw error
        }
        // A user cancellation removes the id from the set so that it does not grow, and
        // completeDownload is not called.
        if (result.getOrNull() == false) {
            logger.info("BandcampDownloadWorker") { "Download ${claimed.id} cancelled" }
            markCancelled(claimed.id, false)
            feedback.showFeedback(cancelledFeedback(claimed.id, title))
            return
        }
        if (error != null) {
            logger.warn("BandcampDownloadWorker") {
                "Download ${claimed.id} failed: ${(error as? DownloadException)?.code ?: error::class.simpleName}"
            }
        }
        // Uses the same feedback id as the progress notice, so this notice replaces it.
        feedback.showFeedback(if (error == null) doneFeedback(claimed.id, title) else failedFeedback(claimed.id, title))
        // Errors from this report are ignored. The reason is the DownloadException code, "failed"
        // for any other error, or null on success; for example, a missing folder reports
        // "no_folder".
        runCatching {
            client.completeDownload(
                claimed.id,
                label,
                error == null,
                (error as? DownloadException)?.code ?: if (error != null) "failed" else null,
            )
        }
    }

    /** Runs [block] as a cancellable job tracked as [trackedJob]; returns false if it was cancelled. */
    private suspend fun runTracked(
        jobId: String,
        block: suspend (ActiveDownloadJob) -> Unit,
    ): Boolean = coroutineScope {
        // The block needs tracked, and tracked needs the Job. A lazy start lets the Job exist
        // before the block can run.
        lateinit var tracked: ActiveDownloadJob
        val work = launch(start = CoroutineStart.LAZY) { block(tracked) }
        tracked = ActiveDownloadJob(jobId, work)
        trackedJob = tracked
        try {
            // Cancelling a lazy job that has not started means the block never runs, and
            // isCancelled is then true.
            if (jobId in jobIdsSnapshot()) work.cancel() else work.start()
            work.join()
            // A CancellationException thrown inside the block cancels only the work, so the result
            // is false and the parent scope is not failed.
            !work.isCancelled
        } finally {
            trackedJob = null
        }
    }

    private suspend fun download(claimed: DownloadJobDto, label: String, tracked: ActiveDownloadJob) {
        val pageUrl = claimed.downloadUrl ?: throw DownloadException("no_link")
        val page = BandcampDownloadPage.parse(fetchText(pageUrl)) ?: throw DownloadException("page_unreadable")
        page.preferredFormat?.let { preferred ->
            // Remember the format the page marks as preferred, if it is one we know.
            if (BandcampFormats.FORMATS.map { it.key }.contains(preferred)) {
                preferences.setBandcampPreferredFormat(preferred)
            }
        }
        // Builds the format order from the user's format list, filtered against the stored
        // preferred format.
        val formatOrder = BandcampFormats.filterFormatKeys(BandcampFormats.parseFormatKeys(preferences.getBandcampDownloadFormats()), preferences.getBandcampPreferredFormat())
        val format =
            BandcampFormats.pickFormatKey(page.formats.keys, claimed.format, formatOrder, page.preferredFormat)
                ?: throw DownloadException("no_format")
        val archiveUrl = prepare(page.formats.getValue(format).url)
        // The folder is read only after preparation, so a change made while polling is still used.
        val folder = pathSetting.value ?: throw DownloadException("no_folder")
        val staging = withContext(Dispatchers.IO) { gateway.requestDownload(folder, claimed.id) }
        try {
            // A 409 or 404 progress response cancels this job through cancelJob. Because
            // tracked.cancelled is still false at that point, the download is interrupted.
            downloadArchive(archiveUrl, staging) { percent ->
                feedback.showFeedback(progressFeedback(claimed.id, claimed.release.title, percent))
                current.value = ActiveDownload(claimed.id, claimed.release.title, percent)
                try {
                    client.reportProgress(claimed.id, label, percent)
                } catch (e: DownloadHttpException) {
                    // The job is gone or taken over on the server.
                    if (e.status == 409 || e.status == 404) cancelJob(claimed.id)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.debug("BandcampDownloadWorker") { "Progress report failed: ${e::class.simpleName}" }
                }
            }
            // For "complete" jobs, the track numbers that already have files are passed to
            // extraction, and an empty extraction is then accepted.
            val existing = if (claimed.purpose == "complete") importer.fileBackedTrackNumbers(claimed.release) else emptySet()
            // From here on, cancelJob only records the id and no longer cancels the work, so
            // extraction cannot be interrupted partway through.
            tracked.cancelled = true
            if (claimed.id in jobIdsSnapshot()) throw CancellationException("Download cancelled")
            val extracted =
                withContext(NonCancellable + Dispatchers.IO) {
                    gateway.downloadRelease(staging, folder, claimed.release, format, existing)
                }
            // A cancel that arrives during extraction still has the created files written to the
            // index before the job ends as cancelled.
            if (claimed.id in jobIdsSnapshot()) {
                withContext(NonCancellable + Dispatchers.IO) { gateway.writeIndex(folder, extracted.created) }
                throw CancellationException("Download cancelled")
            }
            val files = extracted.files
            // Fails only if nothing was extracted and no track already had a file.
            if (files.isEmpty() && existing.isEmpty()) throw DownloadException("no_audio")
            withContext(Dispatchers.IO) {
                // Every manifest entry from this job shares one timestamp.
                val now = Clock.System.now().toEpochMilliseconds()
                gateway.writeManifest(
                    folder,
                    files.map { file ->
                        BandcampDownloadManifest.Entry(
                            file.relativePath,
                            claimed.release,
                            file.trackNumber,
                            format,
                            now,
                            file.path.takeIf { !isFolderUri(it) },
                        )
                    },
                )
            }
            val links = files.map { DownloadedFile(it.path, it.trackNumber) }
            // importTracks returns the count that is logged as already linked.
            val alreadyLinked = importer.importTracks(folder, links, claimed.release)
            logger.info("BandcampDownloadWorker") {
                "Downloaded ${files.size} file(s) of ${claimed.release.type}${claimed.release.id}, $alreadyLinked already linked"
            }
            // The sync is launched on the worker scope and is not awaited.
            importer.findOrCreateFolder(folder)?.let { syncInBackground(it) }
        } finally {
            // The staging sink is closed even when the job has been cancelled.
            withContext(NonCancellable + Dispatchers.IO) { staging.close() }
        }
    }

    /**
     * Runs outside the download's job, so cancelling a download does not stop a sync that has
     * already started.
     */
    private fun syncInBackground(file: Source.File) {
        scope.launch {
            mutex.withLock {
                syncService.sync(file, forced = false)
            }
        }
    }

    /** Polls Bandcamp until the archive behind [downloadUrl] is ready and returns its URL. */
    private suspend fun prepare(downloadUrl: String): String {
        // The current epoch time in milliseconds is passed when the status URL is built.
        var statusUrl = BandcampPrepare.statusUrl(downloadUrl, Clock.System.now().toEpochMilliseconds())
        // At most 10 polls with a 3-second pause between them, so roughly 30 seconds plus request
        // time before prepare_timeout is thrown.
        repeat(10) {
            when (val status = BandcampPrepare.parse(fetchText(statusUrl))) {
                is BandcampPrepare.Status.Ready -> return status.url
                is BandcampPrepare.Status.Pending -> {
                    // A pending status can name the URL for the next poll. Otherwise the same URL
                    // is polled again.
                    status.nextStatusUrl?.let { statusUrl = it }
                    delay(PREPARE_POLL_INTERVAL)
                }
                BandcampPrepare.Status.Unreadable -> throw DownloadException("prepare_unreadable")
            }
        }
        throw DownloadException("prepare_timeout")
    }

    private suspend fun fetchText(url: String): String {
        val response = httpClient.get(url) {
            header("User-Agent", "Mozilla/5.0")
        }
        if (!response.status.isSuccess()) {
            // The HTTP status becomes the failure code, for example a 503 response gives
            // "http_503".
            throw DownloadException("http_" + response.status.value)
        }
        return response.bodyAsText()
    }

    /** Streams the archive into [staging]; no overall request timeout, only a socket one. */
    private suspend fun downloadArchive(
        url: String,
        staging: ByteSink,
        onProgress: suspend (Int) -> Unit,
    ) {
        httpClient.prepareGet(url) {
            header("User-Agent", "Mozilla/5.0")
            timeout {
                // With no overall limit, a large archive is not cut off. A transfer that stalls
                // for 60 seconds still fails on the socket timeout.
                requestTimeoutMillis = Long.MAX_VALUE
                socketTimeoutMillis = 60000L
            }
        }.execute { response -> DownloadBodyLambda(staging, onProgress).invoke(response) }
    }

    /**
     * Progress, done, cancelled and failed notices for a job share this id, so each one replaces
     * the one before.
     */
    private fun feedbackId(jobId: String): String = DownloadFeedbackFactory.downloadKey(jobId)

    private fun progressFeedback(jobId: String, title: String, percent: Int?): Feedback =
        DownloadFeedbackFactory.toFeedback(jobId, title, percent)

    /**
     * Dismisses itself, unlike the failure notice, which stays until the user dismisses it.
     */
    private fun doneFeedback(jobId: String, title: String): Feedback =
        Feedback(
            id = feedbackId(jobId),
            title = "Downloaded",
            message = "$title is in your download folder, and on its way into your library.",
            autoDismiss = true,
            intent = FeedbackIntent.Success,
            icon = FeedbackIcon.Check,
        )

    private fun cancelledFeedback(jobId: String, title: String): Feedback =
        Feedback(
            id = feedbackId(jobId),
            title = "Download cancelled",
            message = title,
            autoDismiss = true,
            icon = FeedbackIcon.TangleBrand,
        )

    private fun failedFeedback(jobId: String, title: String): Feedback =
        Feedback(
            id = feedbackId(jobId),
            title = "Couldn't download",
            message = "$title didn't download from Bandcamp. Try again from the browser extension.",
            showDismissButton = true,
            intent = FeedbackIntent.Critical,
            icon = FeedbackIcon.WarningOctagon,
        )

    /**
     * Pairs a job id with the coroutine that runs its download, so that cancelJob can match the id
     * and cancel the coroutine.
     */
    private class ActiveDownloadJob(val jobId: String, val work: Job) {
        /** Set once the archive is fully downloaded; from then on a cancel no longer stops [work]. */
        @Volatile
        var cancelled = false
    }
}
