/*
 * Sends capture submissions, media uploads, deletes, releases, device reads and extraction reports
 * to the Tangle capture endpoints under the session URL, and returns each outcome as a Result.
 * Each public call first checks the session's isReady flag; when it is false, the call hands off
 * to ContentCapture.UnavailableContentCapture. Each HTTP call goes through withTangleToken, which
 * adds a bearer token and retries once with a refreshed token after a 401. For text that is not a
 * social media link, submitText fetches Instagram assist evidence and uploads its media as refs
 * where it can. It then trims what stays inline to a payload budget and posts a single submit
 * request. readDevice loops: it runs the fetches the server asks for on the device and sends their
 * results back on the next round.
 */
package com.velnoro.p3.platform.capture

import com.velnoro.p3.api.capture.CaptureAckResponse
import com.velnoro.p3.api.capture.CaptureDeviceFetchResult
import com.velnoro.p3.api.capture.CaptureDeviceReadResponse
import com.velnoro.p3.api.capture.CaptureMatchHintsReportRequest
import com.velnoro.p3.api.capture.CaptureMatchHintsReportResponse
import com.velnoro.p3.api.capture.CaptureMediaUploadPlanRequest
import com.velnoro.p3.api.capture.CaptureMediaUploadPlanResponse
import com.velnoro.p3.api.capture.CaptureMediaUploadResponse
import com.velnoro.p3.api.capture.CaptureRouting
import com.velnoro.p3.api.capture.CaptureSearchClaimRequest
import com.velnoro.p3.api.capture.CaptureSearchClaimResponse
import com.velnoro.p3.api.capture.CaptureSubmitRequest
import com.velnoro.app.domain.capture.CaptureHints
import com.velnoro.app.domain.capture.DeviceCaptureFetcher
import com.velnoro.app.domain.capture.InstagramAssistFetcher
import com.velnoro.app.domain.capture.SocialLinkDetector
import com.velnoro.p3.logging.HexEncoder
import com.velnoro.p3.logging.Logger
import com.velnoro.p3.logging.UuidV7
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.TokenSource
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * Ktor-backed capture client that authenticates capture requests with a Tangle access token.
 */
@OptIn(ExperimentalEncodingApi::class, ExperimentalTime::class)
class KtorCaptureApiClient(
    internal val httpClient: HttpClient,
    internal val tangleSession: EnvironmentManager,
    private val tangleTokenStore: TokenSource,
    private val logger: Logger,
    private val assists: InstagramAssistFetcher = InstagramAssistFetcher(httpClient, logger),
    private val uploader: DeviceCaptureFetcher = DeviceCaptureFetcher(httpClient, logger),
) : ContentCapture {
    /**
     * The assist as it will be sent inline, plus refs for media uploaded separately.
     * slideVideoUploaded is true when any carousel slide got a video ref. namedVideo records
     * whether the untrimmed assist showed any video: bytes on the post, bytes on a slide, or a
     * video URL.
     */
    private data class PreparedAssist(
        val assist: InstagramAssistFetcher.Assist,
        val videoRef: String? = null,
        val imageRef: String? = null,
        val slideVideoUploaded: Boolean = false,
        val namedVideo: Boolean = false,
    )

    /**
     * When the session is not ready, returns the unavailable result. Otherwise it makes either a
     * plain submit or an assist-backed submit. It calls onSubmitted only after a successful post.
     */
    override suspend fun submitText(text: String, submissionId: String, mode: String): Result<CaptureAckResponse> {
        if (!tangleSession.isReady) {
            return ContentCapture.UnavailableContentCapture.submitText(text, submissionId, mode)
        }
        /**
         * Social media link text goes out as it is, with no assist fetch and no media.
         */
        if (SocialLinkDetector.isSocialMediaLink(text)) {
            return postCaptureSubmit(
                CaptureSubmitRequest(
                    submissionId = submissionId,
                    text = text,
                    parseIntent = mode,
                ),
            )
        }

        /**
         * Only the normalized route "FULL" gets the strict evidence checks below. Other routes
         * fall back to an empty assist when the fetch fails.
         */
        val route = CaptureRouting.normalizeMode(mode)
        val prepared = try {
            // Routes that want Instagram video evidence use fetchInitialAssist. All others use
            // fetchVideoIfReadily.
            val assist = if (CaptureRouting.wantsInstagramVideoEvidence(route)) {
                assists.fetchInitialAssist(text)
            } else {
                assists.fetchVideoIfReadily(text)
            }
            // A FULL share with no evidence at all fails at once, whatever its age.
            if (route == "FULL" && !assist.hasAnyEvidence) {
                return Result.failure(IllegalStateException("Instagram evidence missing"))
            }
            // A fresh share without page or embed stays pending instead of being submitted.
            if (route == "FULL" && !assist.hasPageHtml && !assist.hasEmbedHtml &&
                !isStale(submissionId, ASSIST_FRESHNESS_MS)
            ) {
                // This is reached only for a FULL share younger than ASSIST_FRESHNESS_MS. For
                // example, a submission id created 10 minutes ago with only a poster fails here.
                // The same share after 61 minutes counts as stale and is submitted without page or
                // embed.
                logger.warn(TAG) { missingInstagramMessage(text) }
                return Result.failure(IllegalStateException("Instagram evidence missing"))
            }
            // Computed from the untrimmed assist, before uploads and prepareAssist can clear the
            // video bytes. The later check therefore still knows a video was seen.
            val namedVideo = assist.videoBytes != null ||
                assist.slides.any { it.videoBytes != null } ||
                assist.hasVideoUrl
            // uploadMediaBytes returns null for missing, empty, oversized or failed uploads. In
            // that case the bytes stay in the assist for inline sending. The mime types fall back
            // to defaults when the fetcher gave none.
            val videoRef = uploadMediaBytes(assist.videoBytes, assist.videoMimeType ?: "video/mp4")
            val imageRef = uploadMediaBytes(assist.posterBytes, assist.posterMimeType ?: "image/jpeg")
            // Slides travel only as refs, because slides are cleared from the inline assist below.
            // A slide whose two uploads both yield null is dropped. For example, three slides with
            // one that uploads nothing give two SlideRefs.
            val slideRefs = assist.slides.mapNotNull { slide ->
                val slideVideoRef = uploadMediaBytes(slide.videoBytes, slide.videoMimeType ?: "video/mp4")
                val slideImageRef = uploadMediaBytes(slide.imageBytes, slide.imageMimeType ?: "image/jpeg")
                if (slideVideoRef == null && slideImageRef == null) {
                    null
                } else {
                    // Keeps the slide's own index, not its position in slideRefs.
                    CaptureHints.SlideRef(slide.index, slideImageRef, slideVideoRef)
                }
            }
            // Media that already has an uploaded ref is not sent inline again.
            val fitted = prepareAssist(
                assist.copy(
                    videoBytes = if (videoRef == null) assist.videoBytes else null,
                    videoMimeType = if (videoRef == null) assist.videoMimeType else null,
                    posterBytes = if (imageRef == null) assist.posterBytes else null,
                    posterMimeType = if (imageRef == null) assist.posterMimeType else null,
                    slides = emptyList(),
                ),
            )
            // The slide refs are embedded into the page HTML after prepareAssist has trimmed it. A
            // page dropped for budget is therefore passed to embedCarousel as null.
            PreparedAssist(
                assist = fitted.copy(pageHtml = CaptureHints.embedCarousel(fitted.pageHtml, slideRefs)),
                videoRef = videoRef,
                imageRef = imageRef,
                slideVideoUploaded = slideRefs.any { !it.videoRef.isNullOrBlank() },
                namedVideo = namedVideo,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it is not turned into the empty-assist fallback.
            throw error
        } catch (error: Throwable) {
            // Any other fetch or upload error fails a FULL route, with the error as its cause.
            // Other routes continue with an empty assist, so their submit carries only text and
            // mode.
            logger.debug(TAG) { assistFetchFailedMessage(error) }
            if (route == "FULL") {
                return Result.failure(IllegalStateException("Instagram video evidence missing", error))
            }
            PreparedAssist(InstagramAssistFetcher.Assist())
        }

        val assist = prepared.assist
        /**
         * Video counts as present when it was uploaded as a ref on the post or on a slide, or is
         * still inline after trimming.
         */
        val hasVideoEvidence = prepared.videoRef != null || prepared.slideVideoUploaded || assist.videoBytes != null
        /**
         * A video URL that extractVideoUrl finds in the page or embed HTML is also accepted as
         * video evidence.
         */
        val htmlNamesVideo = listOfNotNull(assist.pageHtml, assist.embedHtml).any {
            InstagramAssistFetcher.extractVideoUrl(it) != null
        }
        /**
         * Example: a 40 MB video is over the 28 MiB upload limit, so no ref is made. It is also
         * larger than any inline budget, so prepareAssist drops it. With no video URL in the HTML,
         * the FULL submit is refused here.
         */
        if (route == "FULL" && prepared.namedVideo && !hasVideoEvidence && !htmlNamesVideo) {
            return Result.failure(IllegalStateException("Instagram video evidence missing"))
        }

        /**
         * Media that got a ref was cleared before prepareAssist, so its base64 field is null. Only
         * media that failed to upload travels inline.
         */
        val request = CaptureSubmitRequest(
            submissionId = submissionId,
            text = text,
            sourceUrl = assist.canonicalUrl,
            imageBase64 = assist.posterBytes?.let { Base64.encode(it) },
            imageMimeType = assist.posterMimeType,
            imageRef = prepared.imageRef,
            pageHtml = assist.pageHtml,
            embedHtml = assist.embedHtml,
            videoBase64 = assist.videoBytes?.let { Base64.encode(it) },
            videoMimeType = assist.videoMimeType,
            videoRef = prepared.videoRef,
            parseIntent = mode,
        )
        val result = postCaptureSubmit(request)
        /**
         * A failed submit is returned without calling onSubmitted.
         */
        if (!result.isSuccess) {
            return result
        }
        /**
         * Any error from onSubmitted is discarded, so a successful post is still reported as
         * success.
         */
        runCatching { assists.onSubmitted(text) }
        return result
    }

    /**
     * Sends only the source URL and mode. Only postCaptureSubmit checks readiness.
     */
    override suspend fun submitTextWithMode(
        sourceUrl: String,
        submissionId: String,
        mode: String,
    ): Result<CaptureAckResponse> =
        postCaptureSubmit(
            CaptureSubmitRequest(
                submissionId = submissionId,
                sourceUrl = sourceUrl,
                parseIntent = mode,
            ),
        )

    /**
     * Sends the bytes inline as base64 in the image fields, whatever the mime type is, and makes
     * no ref upload.
     */
    override suspend fun submitMedia(
        bytes: ByteArray,
        mimeType: String,
        submissionId: String,
        mode: String,
    ): Result<CaptureAckResponse> {
        val request = CaptureSubmitRequest(
            submissionId = submissionId,
            imageBase64 = Base64.encode(bytes),
            imageMimeType = mimeType,
            parseIntent = mode,
        )
        return postCaptureSubmit(request)
    }

    /**
     * Same as submitMedia, with the source URL added to the request.
     */
    override suspend fun submitFile(
        sourceUrl: String,
        bytes: ByteArray,
        mimeType: String,
        submissionId: String,
        mode: String,
    ): Result<CaptureAckResponse> {
        val request = CaptureSubmitRequest(
            submissionId = submissionId,
            sourceUrl = sourceUrl,
            imageBase64 = Base64.encode(bytes),
            imageMimeType = mimeType,
            parseIntent = mode,
        )
        return postCaptureSubmit(request)
    }

    /**
     * Uploads the raw bytes as the body, with the given mime type as Content-Type. Empty input, or
     * input over 29,360,128 bytes, fails before any network call. uploadMediaRef also uses this as
     * the direct fallback upload for assist and device-fetch media.
     */
    suspend fun uploadCaptureMediaPublic(bytes: ByteArray, mimeType: String): Result<CaptureMediaUploadResponse> {
        if (!tangleSession.isReady) {
            return ContentCapture.UnavailableContentCapture.uploadMedia(bytes, mimeType)
        }
        if (bytes.isEmpty() || bytes.size > MAX_DEFAULT_MEDIA_BYTES) {
            return Result.failure(IllegalArgumentException("capture media is empty or too large"))
        }
        return try {
            val response = withTangleToken { token ->
                httpClient.post {
                    url("${tangleSession.url}/api/v1/capture/media")
                    headers.append(HttpHeaders.Authorization, "Bearer $token")
                    headers.append(HttpHeaders.ContentType, mimeType)
                    setBody(bytes)
                }
            }
            // A non-2xx status is turned into an exception so that it shares the logging and
            // failure path below.
            if (!response.status.isSuccess()) {
                throw IllegalStateException("capture media upload returned ${response.status}")
            }
            Result.success(response.body<CaptureMediaUploadResponse>())
        } catch (error: Throwable) {
            // Cancellation propagates; any other error is logged and returned as a failure.
            if (error is CancellationException) throw error
            logger.warn(TAG) { uploadFailedMessage(error) }
            Result.failure(error)
        }
    }

    /**
     * A 404 counts as success, so deleting a capture that is already gone reports success.
     */
    override suspend fun deleteCapture(postId: String): Result<Unit> {
        if (!tangleSession.isReady) {
            return ContentCapture.UnavailableContentCapture.deleteCapture(postId)
        }
        // The id is trimmed. A blank id returns from the method through ifEmpty, without making a
        // request.
        val id = postId.trim().ifEmpty { return Result.failure(IllegalArgumentException("postId is blank")) }
        return try {
            val response = withTangleToken { token ->
                httpClient.delete {
                    url("${tangleSession.url}/api/v1/capture/$id")
                    headers.append(HttpHeaders.Authorization, "Bearer $token")
                }
            }
            // Success covers any 2xx status or 404. Every other status is thrown and ends up as a
            // failure.
            if (response.status == HttpStatusCode.NotFound || response.status.isSuccess()) {
                Result.success(Unit)
            } else {
                throw IllegalStateException("capture delete returned ${response.status}")
            }
        } catch (error: Throwable) {
            logger.warn(TAG) { deleteFailedMessage(error) }
            Result.failure(error)
        }
    }

    /**
     * Posts to the release path with no body. Any status outside 2xx is a failure.
     */
    override suspend fun releaseCapture(postId: String): Result<Unit> {
        if (!tangleSession.isReady) {
            return ContentCapture.UnavailableContentCapture.releaseCapture(postId)
        }
        val id = postId.trim().ifEmpty { return Result.failure(IllegalArgumentException("postId is blank")) }
        return try {
            val response = withTangleToken { token ->
                httpClient.post {
                    url("${tangleSession.url}/api/v1/capture/release/$id")
                    headers.append(HttpHeaders.Authorization, "Bearer $token")
                }
            }
            if (!response.status.isSuccess()) {
                throw IllegalStateException("capture retry returned ${response.status}")
            }
            Result.success(Unit)
        } catch (error: Throwable) {
            logger.warn(TAG) { retryFailedMessage(error) }
            Result.failure(error)
        }
    }

    /**
     * Runs rounds of posts to read/{id}. Each round sends the previous round's fetch results as
     * JSON, starting with an empty list. The first response whose status is not "fetch" is
     * returned as the result.
     */
    override suspend fun readDevice(postId: String): Result<CaptureDeviceReadResponse> {
        if (!tangleSession.isReady) {
            return ContentCapture.UnavailableContentCapture.readDevice(postId)
        }
        val id = postId.trim().ifEmpty { return Result.failure(IllegalArgumentException("postId is blank")) }
        return try {
            // Results of the previous round's device fetches go along with the next read.
            var pendingResults: List<CaptureDeviceFetchResult> = emptyList()
            // The loop runs at most 30 rounds. If round 30 still answers "fetch", its fetches run,
            // but their results are never sent, and the method fails below.
            repeat(MAX_DEVICE_READ_ROUNDS) {
                val response = withTangleToken { token ->
                    httpClient.post {
                        url("${tangleSession.url}/api/v1/capture/read/$id")
                        headers.append(HttpHeaders.Authorization, "Bearer $token")
                        contentType(ContentType.Application.Json)
                        setBody(pendingResults)
                    }
                }
                if (!response.status.isSuccess()) {
                    throw IllegalStateException("capture read returned ${response.status}")
                }
                val read = response.body<CaptureDeviceReadResponse>()
                if (read.status != "fetch") return Result.success(read)

                // Only the first 12 requests of a round are fetched. With 15 requests, 12 results
                // go out on the next round. The callback given to fetch uploads bytes through
                // uploadMediaRef and yields a ref, or null on failure.
                pendingResults = read.requests.take(MAX_DEVICE_FETCH_REQUESTS_PER_ROUND).map { request ->
                    uploader.fetch(request) { bytes, mimeType ->
                        uploadMediaRef(bytes, mimeType)
                    }
                }
            }
            throw IllegalStateException("capture read did not finish in $MAX_DEVICE_READ_ROUNDS rounds")
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            logger.warn(TAG) { deviceReadFailedMessage(error) }
            Result.failure(error)
        }
    }

    /**
     * A 404 becomes CaptureNotFoundException carrying the post id and hash. Callers can thus tell
     * a missing extraction apart from other errors.
     */
    override suspend fun searchClaim(
        postId: String,
        contentHash: String,
        request: CaptureSearchClaimRequest,
    ): Result<CaptureSearchClaimResponse> {
        if (!tangleSession.isReady) {
            return ContentCapture.UnavailableContentCapture.searchClaim(postId, contentHash, request)
        }
        // A blank id or blank hash fails without a request.
        val path = buildExtractionPath(postId, contentHash, "search-claim")
            ?: return Result.failure(IllegalArgumentException("postId/contentHash blank"))
        return try {
            val response = withTangleToken { token ->
                httpClient.post {
                    url(path)
                    headers.append(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            }
            if (!response.status.isSuccess()) {
                if (response.status == HttpStatusCode.NotFound) {
                    throw CaptureNotFoundException(postId, contentHash)
                }
                throw IllegalStateException("capture search-claim returned ${response.status}")
            }
            Result.success(response.body<CaptureSearchClaimResponse>())
        } catch (error: Throwable) {
            logger.warn(TAG) { searchClaimFailedMessage(error) }
            Result.failure(error)
        }
    }

    /**
     * Uses the same extraction path rules as searchClaim, but a 404 gets no special handling here.
     */
    override suspend fun reportMatchHints(
        postId: String,
        contentHash: String,
        request: CaptureMatchHintsReportRequest,
    ): Result<CaptureMatchHintsReportResponse> {
        if (!tangleSession.isReady) {
            return ContentCapture.UnavailableContentCapture.reportMatchHints(postId, contentHash, request)
        }
        val path = buildExtractionPath(postId, contentHash, "match-hints")
            ?: return Result.failure(IllegalArgumentException("postId/contentHash blank"))
        return try {
            val response = withTangleToken { token ->
                httpClient.post {
                    url(path)
                    headers.append(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            }
            if (!response.status.isSuccess()) {
                throw IllegalStateException("capture match-hints report returned ${response.status}")
            }
            Result.success(response.body<CaptureMatchHintsReportResponse>())
        } catch (error: Throwable) {
            logger.warn(TAG) { matchHintsFailedMessage(error) }
            Result.failure(error)
        }
    }

    /**
     * Returns null when the trimmed id or hash is empty. The hash is lowercased, so " ABC1 "
     * becomes "abc1" in the path.
     */
    private fun buildExtractionPath(postId: String, contentHash: String, suffix: String): String? {
        val id = postId.trim().ifEmpty { return null }
        val hash = contentHash.trim().lowercase().ifEmpty { return null }
        return "${tangleSession.url}/api/v1/capture/extractions/$id/$hash/$suffix"
    }

    /**
     * Every submit method passes through here. When the session is not ready, only the text and
     * submission id, each empty when null, go to the unavailable submitText; the mode is not
     * passed.
     */
    private suspend fun postCaptureSubmit(request: CaptureSubmitRequest): Result<CaptureAckResponse> {
        if (!tangleSession.isReady) {
            return ContentCapture.UnavailableContentCapture.submitText(
                request.text.orEmpty(),
                request.submissionId.orEmpty(),
            )
        }
        return try {
            val response = withTangleToken { token ->
                httpClient.post {
                    url("${tangleSession.url}/api/v1/capture/submit")
                    headers.append(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(request)
                }
            }
            Result.success(readSubmitAck(response, request.submissionId))
        } catch (error: Throwable) {
            logger.warn(TAG) { submitFailedMessage(error) }
            Result.failure(error)
        }
    }

    /**
     * A 2xx status parses the ack. A 409 is accepted only when its body parses and names the
     * expected submission id, as when the same id is posted again. A conflict with a null
     * expectedId always fails.
     */
    private suspend fun readSubmitAck(response: HttpResponse, expectedId: String?): CaptureAckResponse =
        when {
            response.status.isSuccess() -> response.body<CaptureAckResponse>()
            response.status == HttpStatusCode.Conflict -> {
                // A conflict counts as success only when it acknowledges this very submission.
                val ack = runCatching { response.body<CaptureAckResponse>() }.getOrNull()
                if (ack != null && expectedId != null && ack.submissionId == expectedId) {
                    ack
                } else {
                    throw IllegalStateException("capture submit conflict: ${response.status}")
                }
            }
            else -> throw IllegalStateException("capture submit returned ${response.status}")
        }

    /**
     * A missing token throws, and callers turn that into a failure. The second response is
     * returned whatever its status, so a second 401 reaches the caller's own status check.
     */
    private suspend fun withTangleToken(
        block: suspend (String) -> HttpResponse,
    ): HttpResponse {
        val token = tangleTokenStore.getAccessToken()
            ?: throw IllegalStateException("No Tangle access token available")
        val response = block(token)
        if (response.status != HttpStatusCode.Unauthorized) return response

        logger.debug(TAG) { unauthorizedMessage() }
        tangleTokenStore.refreshAccessToken()
        val refreshed = tangleTokenStore.getAccessToken()
            ?: throw IllegalStateException("No Tangle access token available after retry")
        return block(refreshed)
    }

    /**
     * Returns a media ref, or null for missing, empty or oversized bytes. Without a plan it
     * uploads directly. ALREADY_PRESENT reuses plan.ref without sending bytes. DIRECT tries the
     * signed PUT and falls back to a direct upload. Any other mode uploads directly.
     */
    private suspend fun uploadMediaBytes(bytes: ByteArray?, mimeType: String): String? {
        val media = bytes?.takeIf { it.isNotEmpty() } ?: return null
        if (media.size > MAX_DEFAULT_MEDIA_BYTES) return null
        // HexEncoder's hex form of the bytes is sent as the plan's sha256Hex field.
        val sha256Hex = HexEncoder.toHex(media)
        val plan = requestUploadPlan(sha256Hex, mimeType, media.size.toLong())
            ?: return uploadMediaRef(media, mimeType)
        return when (plan.mode) {
            "ALREADY_PRESENT" -> plan.ref
            "DIRECT" -> {
                if (putSignedUpload(plan, media, mimeType)) {
                    plan.ref
                } else {
                    uploadMediaRef(media, mimeType)
                }
            }
            else -> uploadMediaRef(media, mimeType)
        }
    }

    /**
     * Any error, including a non-2xx status, is logged at debug level and yields null. A failing
     * plan endpoint therefore only leads to the direct upload.
     */
    private suspend fun requestUploadPlan(sha256Hex: String, mimeType: String, size: Long): CaptureMediaUploadPlanResponse? =
        try {
            val response = withTangleToken { token ->
                httpClient.post {
                    url("${tangleSession.url}/api/v1/capture/media/uploads")
                    headers.append(HttpHeaders.Authorization, "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(CaptureMediaUploadPlanRequest(sha256Hex, mimeType, size))
                }
            }
            if (!response.status.isSuccess()) {
                throw IllegalStateException("capture upload plan returned ${response.status}")
            }
            response.body<CaptureMediaUploadPlanResponse>()
        } catch (error: Throwable) {
            logger.debug(TAG) { uploadPlanSkippedMessage(error) }
            null
        }

    /**
     * A missing or blank uploadUrl returns false without a request. The plan's headers are copied
     * onto the PUT as given.
     */
    private suspend fun putSignedUpload(plan: CaptureMediaUploadPlanResponse, bytes: ByteArray, mimeType: String): Boolean {
        val uploadUrl = plan.uploadUrl?.trim().orEmpty().ifEmpty { return false }
        return try {
            val statement = HttpStatement(
                HttpRequestBuilder().apply {
                    method = HttpMethod.Put
                    url(uploadUrl)
                    plan.headers.forEach { (name, value) -> header(name, value) }
                    // The mime type is added as Content-Type only when the plan's headers have no
                    // such key, compared case-insensitively. A mime type that ContentType.parse
                    // rejects lands in the catch and returns false.
                    if (plan.headers.keys.none { it.equals(HttpHeaders.ContentType, ignoreCase = true) }) {
                        contentType(ContentType.parse(mimeType))
                    }
                    setBody(bytes)
                },
                httpClient,
            )
            // Only a 2xx status counts as uploaded. Errors are logged and give false, which
            // triggers the direct fallback.
            statement.execute().status.isSuccess()
        } catch (error: Throwable) {
            logger.warn(TAG) { signedPutFailedMessage(error) }
            false
        }
    }

    /**
     * Yields the ref from a direct upload, or null on any failure, including a session that is not
     * ready.
     */
    private suspend fun uploadMediaRef(bytes: ByteArray, mimeType: String): String? =
        uploadCaptureMediaPublic(bytes, mimeType).getOrNull()?.ref

    /**
     * Documents over 750,000 characters are dropped outright. Example: page 700,000 characters,
     * embed 100,000, poster 300,000 bytes, video 6,500,000 bytes. The budget is 6,177,888 bytes,
     * so the page is dropped. That raises the budget to 6,702,888, so the video and poster are
     * kept.
     */
    private fun prepareAssist(assist: InstagramAssistFetcher.Assist): InstagramAssistFetcher.Assist {
        val embedHtml = assist.embedHtml?.takeIf { it.length <= MAX_DOCUMENT_CHARS }
        var pageHtml = assist.pageHtml?.takeIf { it.length <= MAX_DOCUMENT_CHARS }
        var posterBytes = assist.posterBytes
        val videoBytes = assist.videoBytes
        // To fit the inline video, drop the page first, then the poster, and only then the video itself.
        if (videoBytes != null && videoBytes.size > remainingPayloadBudget(pageHtml, embedHtml, posterBytes)) {
            pageHtml = null
        }
        if (videoBytes != null && videoBytes.size > remainingPayloadBudget(pageHtml, embedHtml, posterBytes)) {
            posterBytes = null
        }
        // If the video still does not fit once page and poster are gone, the video and its mime
        // type are dropped as well. The poster stays dropped.
        val keptVideo = videoBytes?.takeIf { it.size <= remainingPayloadBudget(pageHtml, embedHtml, posterBytes) }
        return assist.copy(
            pageHtml = pageHtml,
            embedHtml = embedHtml,
            videoBytes = keptVideo,
            videoMimeType = if (keptVideo != null) assist.videoMimeType else null,
            posterBytes = posterBytes,
        )
    }

    /**
     * Holds the size and round limits, plus helpers that build log text from error messages.
     */
    private companion object {
        private const val TAG = "KtorCaptureApiClient"
        /**
         * 29,360,128 bytes is the largest single upload, and uploadMediaBytes also skips anything
         * larger.
         */
        private const val MAX_DEFAULT_MEDIA_BYTES = 28 * 1024 * 1024
        private const val MAX_DEVICE_READ_ROUNDS = 30
        private const val MAX_DEVICE_FETCH_REQUESTS_PER_ROUND = 12
        /**
         * Characters are counted one-for-one as payload bytes in remainingPayloadBudget.
         */
        private const val MAX_DOCUMENT_CHARS = 750_000
        /**
         * 9,437,184 bytes is the total inline budget for documents plus base64 media.
         */
        private const val MAX_AUTO_SUBMIT_PAYLOAD_BYTES = 9 * 1024 * 1024
        /**
         * One hour; shares younger than this stay pending when page and embed are missing.
         */
        private const val ASSIST_FRESHNESS_MS = 60 * 60 * 1000L

        // The submission id carries its creation time; ids without one count as stale.
        fun isStale(submissionId: String, maxAgeMs: Long): Boolean {
            val uuidTimestamp = UuidV7.extractTimestamp(submissionId) ?: return true
            val now = Clock.System.now().toEpochMilliseconds()
            // An age exactly equal to maxAgeMs counts as stale. A timestamp in the future gives a
            // negative age, which is never stale.
            return now - uuidTimestamp >= maxAgeMs
        }

        // Raw bytes left for inline video once the documents and poster are counted, after base64 growth.
        private fun remainingPayloadBudget(
            pageHtml: String?,
            embedHtml: String?,
            posterBytes: ByteArray?,
        ): Int {
            // Poster size is its base64 length, ceil(n/3)*4, so a 10-byte poster counts as 16.
            val usedBytes = (pageHtml?.length ?: 0) + (embedHtml?.length ?: 0) +
                (posterBytes?.let { (it.size + 2) / 3 * 4 } ?: 0)
            // The base64 space left is turned back into raw bytes with *3/4 and clamped at 0. For
            // example, 1,200,000 used leaves (9,437,184 − 1,200,000) * 3 / 4 = 6,177,888.
            return maxOf(((MAX_AUTO_SUBMIT_PAYLOAD_BYTES - usedBytes) * 3) / 4, 0)
        }

        private fun missingInstagramMessage(text: String): String =
            "Instagram page and embed missing for $text; keeping share pending"

        private fun assistFetchFailedMessage(error: Throwable): String =
            "Instagram assist fetch failed: ${error.message}"

        private fun uploadFailedMessage(error: Throwable): String =
            "Capture media upload failed: ${error.message}"

        private fun deleteFailedMessage(error: Throwable): String =
            "Capture delete failed: ${error.message}"

        private fun retryFailedMessage(error: Throwable): String =
            "Capture retry failed: ${error.message}"

        private fun deviceReadFailedMessage(error: Throwable): String =
            "Capture device read failed: ${error.message}"

        private fun searchClaimFailedMessage(error: Throwable): String =
            "Capture search-claim failed: ${error.message}"

        private fun matchHintsFailedMessage(error: Throwable): String =
            "Capture match-hints report failed: ${error.message}"

        private fun submitFailedMessage(error: Throwable): String =
            "Capture submit failed: ${error.message}"

        private fun unauthorizedMessage(): String =
            "Got 401 — invalidating token and retrying capture request"

        private fun uploadPlanSkippedMessage(error: Throwable): String =
            "Capture upload plan skipped: ${error.message}"

        private fun signedPutFailedMessage(error: Throwable): String =
            "Signed capture PUT failed: ${error.message}"
    }
}
