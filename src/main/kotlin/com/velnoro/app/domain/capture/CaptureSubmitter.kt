/*
 * Turns a capture input into a stored post and sends it to the capture API, putting it on the
 * local queue when sending fails. For each queued entry, flushPendingCaptures runs three steps in
 * order: persistLocalCapture stores provider, source URL and raw text; resolveCapture gets parse
 * data from CaptureParser within a time limit, stores it and settles the parse intent;
 * submitCapture sends the input by kind and either marks the capture submitted or enqueues it
 * again. syncCapture sends a queued capture through that drain and otherwise hands it to the
 * repository. A parse intent of "NONE" becomes "FULL" unless the localPermalinkSkipParseEnabled
 * flag is on.
 */
package com.velnoro.app.domain.capture

import com.velnoro.p3.api.capture.CaptureAckResponse
import com.velnoro.p3.platform.capture.ContentCapture
import com.velnoro.app.platform.features.FeatureFlagController
import com.velnoro.platform.auth.EntitlementManager
import com.velnoro.platform.auth.AuthState
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.domain.sync.collection.CollectionSyncOrchestrator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex

/**
 * Per-capture submission: persist local fields, resolve parse hints through the
 * assist client (falling back to its local parse), then send the capture
 * text/image to the capture API.
 *
 * Returns a [SubmitResult] describing success or local-queue fallback. When the
 * capture API fails, the capture is put on the local queue.
 */
class CaptureSubmitter(
    private val captureApi: ContentCapture,
    private val captureStore: CaptureRepository,
    private val featureFlags: FeatureFlagController,
    private val authState: AuthStateService,
    private val connectivity: EntitlementManager,
    private val localResolver: CaptureParser,
    private val collectionSync: CollectionSyncOrchestrator?,
    private val captureQueue: CaptureQueue
) {
    private val mutex = Mutex()

    // region Public API

    sealed interface SubmitResult {
        // The id comes from the API acknowledgement, or is the capture id when the
        // acknowledgement's id is blank.
        data class Submitted(val submissionId: String) : SubmitResult
        // The reason is the failure message, or a default text when that message is null or blank.
        data class Queued(
            val submissionId: String,
            val reason: String
        ) : SubmitResult
    }

    /**
     * Submit a capture by id. If it is still in the local queue, the queue is
     * drained and the result reports whether it left the queue; otherwise the
     * repository submits it.
     */
    suspend fun syncCapture(captureId: String): Result<Unit> {
        // A capture that is queued locally is retried by draining the queue.
        val pending = captureQueue.pendingIds()
        // The retryable parse error is cleared before the drain, so the retry starts clean;
        // success means only that the id is no longer pending afterwards. If a gate in
        // flushPendingCaptures returns 0 early, the id stays pending and this returns a failure.
        if (captureId in pending) {
            captureStore.clearRetryableParseError(captureId)
            flushPendingCaptures(force = false)
            return if (captureId in captureQueue.pendingIds()) {
                Result.failure(IllegalStateException("Couldn't reach Tangle"))
            } else {
                Result.success(Unit)
            }
        }
        return captureStore.submitCapture(captureId)
    }

    /**
     * Drain the local capture queue. Stops at the first capture that isn't
     * submitted and puts the remaining entries back on the queue. Returns the
     * number of submitted captures.
     */
    suspend fun flushPendingCaptures(force: Boolean): Int {
        // Each gate returns 0 before the queue is read, so entries stay queued while the flag is
        // off, the user is not signed in, or isPaidOrForced(false) is false.
        if (!featureFlags.captureQueueEnabled().value) return 0
        if (authState.state.value !is AuthState.SignedIn) return 0
        if (!connectivity.isPaidOrForced(false)) return 0
        val pending = captureQueue.pending()
        var flushed = 0
        // Each entry is persisted, resolved and submitted strictly in that order.
        for ((index, entry) in pending.withIndex()) {
            persistLocalCapture(entry.submissionId, entry.payload)
            val resolved = resolveCapture(entry.submissionId, entry.payload)
            val result = submitCapture(
                captureId = entry.submissionId,
                input = entry.payload,
                force = force,
                resolved = resolved
            )
            // With pending [a, b, c] where b fails: a is counted, submitCapture enqueues b, then c
            // is enqueued here, so flushed is 1 and b sits ahead of c.
            if (result is SubmitResult.Submitted) {
                flushed++
            } else {
                // Put the entries after this one back on the queue in order.
                pending.drop(index + 1).forEach { captureQueue.enqueue(it) }
                break
            }
        }
        return flushed
    }

    // endregion

    // region Implementation

    private suspend fun persistLocalCapture(
        captureId: String,
        input: CaptureInput
    ) {
        // getOrCreatePost receives provider, normalized URL and raw text taken from the input
        // alone, before any parse data is known.
        val local = toLocalFields(input)
        captureStore.getOrCreatePost(
            captureId = captureId,
            provider = local.provider,
            sourceUrl = local.sourceUrl,
            rawCaption = local.rawText
        )
    }

    /**
     * Returns the parse result the submit step uses, after writing parse data, intent and any
     * local track to the repository.
     */
    private suspend fun resolveCapture(
        captureId: String,
        input: CaptureInput
    ): CaptureParser.Result {
        // Ask the assist client within a time limit; on timeout or error use the local parse.
        val local = try {
            // A null result, whether from the 6000 ms timeout or from resolveCapture itself, falls
            // back to parseCapture.
            withTimeoutOrNull(CAPTURE_HINT_TIMEOUT_MS) {
                localResolver.resolveCapture(input)
            } ?: localResolver.parseCapture(input)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not treated as a parse failure; every other error
            // falls back to parseCapture.
            throw e
        } catch (e: Throwable) {
            localResolver.parseCapture(input)
        }

        val album = featureFlags.localPermalinkSkipParseEnabled.value
        // Example: intent "NONE" with the flag off clears the local track, stores "FULL" and
        // returns early, so no parse data is applied; with the flag on, "NONE" is kept and the
        // parse data is stored.
        if (local.parseIntent == "NONE" && !album) {
            captureStore.clearLocalTrack(captureId)
            captureStore.updateParseIntent(captureId, "FULL")
            return CaptureParser.Result("FULL")
        } else {
            captureStore.applyParseData(
                captureId = captureId,
                authorHandle = local.authorHandle,
                captionSnippet = local.captionSnippet,
                previewImageUrl = local.previewImageUrl,
                rawCaption = local.rawCaption
            )
        }
        // The updated record is kept so a track already stored on it can be read below.
        val persisted = captureStore.updateParseIntent(captureId, local.parseIntent)
        // A new track is attached, and an extraction is created only when attaching returns a
        // non-null value; either way the fresh parse result is returned.
        local.localTrack?.let { payload ->
            if (captureStore.attachLocalTrack(captureId, payload) != null) {
                captureStore.createExtraction(captureId, payload)
            }
            return local
        }
        // Without a new track, a track decoded from the stored JSON is returned with the stored
        // intent, or "NONE" when no record came back; if nothing decodes, the fresh result is
        // returned.
        val decoded = CaptureMapper.decodeTrackPayload(persisted?.localTrackJson)
        return decoded?.let { CaptureParser.Result(persisted?.parseIntent ?: "NONE", it) }
            ?: local
    }

    private suspend fun submitCapture(
        captureId: String,
        input: CaptureInput,
        @Suppress("UNUSED_PARAMETER") force: Boolean,
        resolved: CaptureParser.Result
    ): SubmitResult {
        // Applies the same NONE-to-FULL rule again, so the sent intent is settled even when the
        // result came from a stored track.
        val intent = resolveIntent(resolved)
        // Each kind calls its own API method; a failed call enqueues the capture and returns
        // Queued without touching the repository's submitted state.
        val response: CaptureAckResponse = when (input) {
            is CaptureInput.InstagramUrl ->
                captureApi.submitText(input.url, captureId, intent)
            is CaptureInput.Text ->
                captureApi.submitTextWithMode(input.text, captureId, intent)
            is CaptureInput.Image ->
                captureApi.submitMedia(input.bytes, input.mimeType, captureId, intent)
            is CaptureInput.TextAndImage ->
                captureApi.submitFile(input.text, input.bytes, input.mimeType, captureId, intent)
        }.getOrElse { e ->
            captureQueue.enqueue(PendingCaptureShare(captureId, input))
            return SubmitResult.Queued(
                submissionId = captureId,
                reason = (e.message ?: "We'll finish capturing when you're back online")
                    .ifBlank { "We'll finish capturing when you're back online" }
            )
        }
        // Repository updates run only after a successful send: clear the error, mark submitted,
        // then upload the post.
        captureStore.clearRetryableParseError(captureId)
        captureStore.markSubmitted(captureId)
        captureStore.uploadPostById(captureId)
        runCatching { collectionSync?.isSynced() }
        return SubmitResult.Submitted(
            response.submissionId.ifBlank { captureId }
        )
    }

    private fun resolveIntent(resolved: CaptureParser.Result): String {
        val album = featureFlags.localPermalinkSkipParseEnabled.value
        // Example: "NONE" with the flag off gives "FULL"; with the flag on, "NONE" is sent
        // unchanged.
        return if (resolved.parseIntent == "NONE" && !album) "FULL" else resolved.parseIntent
    }

    private data class LocalCaptureFields(
        val provider: String,
        val sourceUrl: String?,
        val rawText: String?
    )

    private fun toLocalFields(input: CaptureInput): LocalCaptureFields = when (input) {
        is CaptureInput.InstagramUrl -> {
            // A URL input always gets a named provider: "unknown" from detectSlug is replaced by
            // the default slug.
            val slug = ProviderUrls.detectSlug(input.url).takeIf { it != "unknown" }
                ?: "instagram"
            LocalCaptureFields(
                provider = slug,
                sourceUrl = ProviderUrls.normalizeUrl(slug, input.url),
                rawText = null
            )
        }
        is CaptureInput.Text -> {
            // For text, the source URL is set only when a provider is recognized; the full text is
            // always kept as raw text.
            val slug = ProviderUrls.detectSlug(input.text)
            LocalCaptureFields(
                provider = slug,
                sourceUrl = if (slug != "unknown") ProviderUrls.normalizeUrl(slug, input.text) else null,
                rawText = input.text
            )
        }
        is CaptureInput.Image -> LocalCaptureFields("unknown", null, null)
        is CaptureInput.TextAndImage -> {
            val slug = ProviderUrls.detectSlug(input.text)
            LocalCaptureFields(
                provider = slug,
                sourceUrl = if (slug != "unknown") ProviderUrls.normalizeUrl(slug, input.text) else null,
                rawText = input.text
            )
        }
    }

    private companion object {
        /**
         * Time limit in milliseconds for the parser's resolveCapture call before the local parse
         * is used.
         */
        private const val CAPTURE_HINT_TIMEOUT_MS = 6000L
    }

    // endregion
}
