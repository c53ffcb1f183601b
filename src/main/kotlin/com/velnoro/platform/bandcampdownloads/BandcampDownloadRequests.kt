package com.velnoro.platform.bandcampdownloads

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.domain.sync.collection.SyncLabel
import com.velnoro.p3.domain.feedback.Feedback
import com.velnoro.p3.domain.feedback.FeedbackIcon
import com.velnoro.p3.domain.feedback.FeedbackIntent
import com.velnoro.p3.domain.feedback.FeedbackStore
import com.velnoro.p3.logging.Logger2
import java.util.Locale
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Files Bandcamp download requests through the device-scoped API, polls each
 * request until it leaves `requested`, and resolves every outcome to feedback.
 *
 * @property api The polling/submission surface.
 * @property deviceStore This device's identity, compared against the listed devices.
 * @property signedIn Gates [refreshDevices]; each sign-in forces a refresh.
 * @property scope Owns the refresh and request loops.
 * @property clock Epoch milliseconds for freshness checks and the poll budget.
 * @property delayMs The pause between status polls.
 */
class BandcampDownloadRequests(
    private val api: BandcampDownloadClient,
    private val deviceStore: SyncLabel,
    private val signedIn: StateFlow<Boolean>,
    private val feedback: FeedbackStore,
    private val scope: CoroutineScope,
    private val logger: Logger2,
    private val clock: () -> Long = { nowMs() },
    private val delayMs: Long = 3000L,
) {
    private val _devices = MutableStateFlow<List<DownloadDevice>>(emptyList())

    /**
     * Devices you can aim a download request at, this device first. Empty
     * while no browser extension has reported recently, since requests need
     * it. Refreshed on sign-in and through [refreshDevices], never on an
     * interval.
     */
    val devices: StateFlow<List<DownloadDevice>> = _devices.asStateFlow()

    /**
     * Feedback ids of requests this client issued for this device, keyed by
     * `t<trackId>` and `a<albumId>`. A request leaves once its feedback is
     * replaced or claimed.
     */
    private val pendingRequests = MutableStateFlow<Map<String, String>>(emptyMap())

    // Epoch ms of the last fetch; starts far in the past so the first refresh always fetches.
    private var lastRefreshMs = -(1L shl 62)
    // Set only while a launched fetch runs, and cleared in its finally block, so overlapping
    // refreshes never start a second fetch.
    private var refreshing = false

    init {
        scope.launch {
            // A StateFlow replays its current value and skips repeats, so an already signed-in
            // start refreshes at once and only each change to true refreshes again. Signing out
            // does not clear the list here.
            signedIn.collect { isSignedIn -> if (isSignedIn) refreshDevices(force = true) }
        }
    }

    /**
     * A pending download for this target, if this client issued one — dropping
     * it when found.
     */
    fun forgetRequest(kind: String, id: Long): String? {
        var claimed: String? = null
        // The update lambda can run more than once under contention, so the claimed value is
        // reassigned on every attempt and the last run decides. Filtering by value also drops the
        // matching album key: claiming `t12` removes `a7` when both point to the same feedback id.
        pendingRequests.update { requests ->
            claimed = requests[kind + id.toString()]
            if (claimed == null) requests else requests.filterValues { it != claimed }
        }
        return claimed
    }

    /** Drops every pending entry for [feedbackId]; true if there was one. */
    private fun dropRequest(feedbackId: String): Boolean {
        var found = false
        pendingRequests.update { requests ->
            found = requests.values.contains(feedbackId)
            requests.filterValues { it != feedbackId }
        }
        return found
    }

    /**
     * The fetch behind [devices].
     *
     * Fresh enough (60s) and it does nothing; [force] overrides that. A fetch
     * already running also makes it do nothing. Unavailability (not signed in,
     * any error) clears to empty rather than throws.
     */
    fun refreshDevices(force: Boolean = false) {
        if (!signedIn.value) {
            _devices.value = emptyList()
            return
        }
        val now = clock()
        // For example, a last fetch at 100_000 and now at 150_000 is 50s old, so the call returns
        // early. A fetch still in flight also blocks forced calls.
        if (refreshing || (!force && now - lastRefreshMs < DEVICE_REFRESH_STALENESS_MS)) return
        refreshing = true
        // The timestamp is taken before the fetch starts, so a failed or empty fetch still counts
        // as fresh for 60s; only a forced call retries sooner.
        lastRefreshMs = now
        scope.launch {
            try {
                _devices.value = runCatching {
                    // The clock is read again after the response, so liveness and TTL are judged
                    // against the time the snapshot arrived.
                    buildDeviceList(api.getDevices(), clock())
                }.getOrElse { emptyList() }
            } finally {
                refreshing = false
            }
        }
    }

    /**
     * Download-capable devices off the device-activity snapshot.
     *
     * Nothing is offered unless a `browser-extension` report is fresh.
     * [DownloadDevice.isThisDevice] marks yours by device id. "This device"
     * leads, then most-recently-seen.
     */
    fun buildDeviceList(
        deviceReports: List<DeviceDto>,
        now: Long,
    ): List<DownloadDevice> {
        // Any live extension report unlocks the list, not necessarily one from this device. A
        // report 301s old is outside the 5-minute window and gives an empty list.
        val extensionLive = deviceReports.any { device ->
            device.platform == "browser-extension" &&
                now - device.lastSeenMs <= DEVICE_LIVENESS_WINDOW_MS
        }
        if (!extensionLive) return emptyList()

        val thisId = deviceStore.label
        return deviceReports
            .filter { it.capabilities.downloads && now - it.lastSeenMs <= DEVICE_OFFER_TTL_MS }
            .sortedWith(
                compareBy<DeviceDto> { it.deviceId != thisId }.thenByDescending { it.lastSeenMs },
            )
            .map { device ->
                val isPhone = device.platform in phonePlatforms
                DownloadDevice(
                    deviceId = device.deviceId,
                    name = device.name?.takeIf { it.isNotBlank() }
                        ?: if (isPhone) "Your phone" else "Your computer",
                    isThisDevice = device.deviceId == thisId,
                    isMobile = isPhone,
                )
            }
    }

    /**
     * File a Bandcamp download request for [track] at [device] and resolve
     * every outcome to feedback. A track with no download request files
     * nothing.
     *
     * @param device A target from [devices].
     */
    fun requestDownload(track: EntangledTrack, device: DownloadDevice) {
        val request = track.toDownloadRequest() ?: return
        // The id depends only on the track, so asking again for the same track replaces the
        // earlier feedback and pending entry.
        val feedbackId = "bandcamp-download-request:${request.id}"
        val quoted = "\u201C${request.title}\u201D"
        val albumTitle = track.findAlbumName()
        // Locale.ROOT keeps the lowercasing independent of the device's default locale.
        val destination = if (device.isThisDevice) {
            device.displayName.lowercase(Locale.ROOT)
        } else {
            device.name
        }

        // Only requests for this device are recorded, so its download
        // manager can claim the resolved job.
        if (device.isThisDevice) {
            // A key already present is overwritten with the new feedback id. The album key is
            // added only when albumId is non-null.
            pendingRequests.update { current ->
                current + ("t" + request.id to feedbackId) +
                    listOfNotNull(request.albumId?.let { "a$it" to feedbackId })
            }
        }

        // Optimistic: the asking is acknowledged before the request is sent.
        feedback.showFeedback(
            Feedback(
                id = feedbackId,
                title = "Asking your browser for \u201C${albumTitle ?: request.title}\u201D",
                isProcessing = true,
                contentText = "Tangle in your browser finds it in your Bandcamp collection and downloads it on $destination.",
                icon = FeedbackIcon.TangleBrand,
            ),
        )

        scope.launch {
            runCatching { api.createDownloadRequest(device.deviceId, request) }
                .onFailure { error ->
                    val code = (error as? DownloadHttpException)?.code
                    // Only the error code or the exception class name is logged.
                    logger.warn("BandcampDownloadRequests", "request failed: ${code ?: error::class.simpleName}")
                    // The extension is gone — drop the stale offer.
                    if (code == "extension_unavailable") _devices.value = emptyList()
                    showFeedback(
                        feedbackId,
                        "Couldn't ask your browser for $quoted",
                        messageFor(error),
                        FeedbackIntent.Warning,
                    )
                }
                .onSuccess { created ->
                    // Poll until the request leaves `requested` or the budget
                    // runs out; a failed poll keeps the last known state.
                    var req = created
                    // With the default 3000ms delay, the 660_000ms budget allows roughly 220
                    // polls.
                    val deadline = clock() + REQUEST_POLL_BUDGET_MS
                    while (req.status == "requested" && clock() < deadline) {
                        delay(delayMs)
                        // A thrown or null poll keeps the previous response, so a flaky network
                        // only uses up the budget.
                        req = runCatching { api.getDownloadRequest(created.id) }.getOrNull() ?: req
                    }
                    // Any status other than resolved or failed lands in the else branch, including
                    // one still `requested` when the budget runs out.
                    when (req.status) {
                        "resolved" -> {
                            val resolvedTitle = req.jobRelease?.title?.takeIf { it.isNotBlank() }
                            val title = resolvedTitle
                                ?: albumTitle
                                ?: request.title

                            val jobId = req.jobId
                            // A false result means forgetRequest already claimed this entry, so
                            // the claimer owns the feedback and nothing is updated here.
                            if (device.isThisDevice && jobId != null) {
                                // The job lands here: hand the feedback to the
                                // download manager, retitled to the resolved name.
                                if (dropRequest(feedbackId)) {
                                    feedback.updateFeedback(
                                        feedbackId,
                                        DownloadFeedbackFactory.toFeedback(jobId, title, null),
                                    )
                                }
                            } else {
                                val isAlbum = req.jobRelease?.type == "a"
                                val waitingNote = device.autoStartNote
                                showFeedback(
                                    feedbackId,
                                    title = if (waitingNote != null) {
                                        "\u201C$title\u201D is waiting for $destination"
                                    } else {
                                        "Downloading \u201C$title\u201D on $destination"
                                    },
                                    contentText = when {
                                        waitingNote != null ->
                                            "$waitingNote."
                                        // The album note appears only when the resolved release
                                        // title differs from the requested track title.
                                        isAlbum && title != request.title ->
                                            "Bandcamp downloads whole releases, so $quoted comes with the album."
                                        else ->
                                            "It goes into your library once it's downloaded."
                                    },
                                    intent = FeedbackIntent.Success,
                                    icon = FeedbackIcon.Check,
                                )
                            }
                        }
                        "failed" -> showFeedback(
                            feedbackId,
                            failureMessage(req.error, quoted),
                            failureHint(req.error),
                            FeedbackIntent.Warning,
                        )
                        // Timed out or expired: an honest ask, not a silent void.
                        else -> showFeedback(
                            feedbackId,
                            "Your browser didn't pick up $quoted",
                            "Open your browser with the Tangle extension signed in, then try again.",
                            FeedbackIntent.Warning,
                        )
                    }
                }
        }
    }

    /** Replaces the request's feedback with a transient outcome and forgets the request. */
    private fun showFeedback(
        id: String,
        title: String,
        contentText: String,
        intent: FeedbackIntent,
        icon: FeedbackIcon? = null,
    ) {
        // The entry is dropped first, so the download manager cannot claim a request whose
        // feedback has already become a transient outcome.
        dropRequest(id)
        feedback.showFeedback(
            Feedback(
                id = id,
                title = title,
                contentText = contentText,
                autoDismiss = true,
                autoDismissDurationMillis = 8000L,
                intent = intent,
                icon = icon,
            ),
        )
    }

    private fun messageFor(error: Throwable): String =
        when ((error as? DownloadHttpException)?.code) {
            "device_unavailable", "device_not_found" ->
                "That device isn't set up to download purchases right now."
            "extension_unavailable" ->
                "Open your browser with the Tangle extension signed in, then try again."
            else ->
                "Check your connection and try again."
        }

    private fun failureMessage(error: String?, quoted: String): String =
        when (error) {
            "not_owned" -> "$quoted isn't in your Bandcamp collection"
            "not_logged_in" -> "Log in to Bandcamp in your browser"
            else -> "Couldn't download $quoted"
        }

    private fun failureHint(error: String?): String =
        when (error) {
            "not_owned" -> "Only purchases can be downloaded."
            "not_logged_in" -> "Tangle needs your Bandcamp login to download your purchases. Then try again."
            else -> "Try again from your browser on its Bandcamp page."
        }

    companion object {
        /// An extension report newer than this counts as present.
        private const val DEVICE_LIVENESS_WINDOW_MS = 300_000L

        /// Devices unseen for longer than this (30 days) are not offered.
        private const val DEVICE_OFFER_TTL_MS = 2_592_000_000L

        /// Snapshot at most this old is good enough for a refetch-on-open.
        private const val DEVICE_REFRESH_STALENESS_MS = 60_000L

        /// Upper bound on status polls before the request reports as not picked up.
        private const val REQUEST_POLL_BUDGET_MS = 660_000L

        /// Platforms that are your phone.
        val phonePlatforms: Set<String> = setOf("android", "ios")

        /** Wall-clock epoch milliseconds, the default clock. */
        @OptIn(ExperimentalTime::class)
        private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()
    }
}
