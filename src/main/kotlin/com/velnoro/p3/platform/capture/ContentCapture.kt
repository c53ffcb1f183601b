/*
 * Declares the suspending capture operations: submitting text, media or files, deleting or
 * releasing a capture, reading a device, and claiming or reporting match hints for a post's
 * content hash. Every operation returns a Result, so callers must check for failure instead of
 * catching exceptions. The nested fallback object satisfies the same contract, but each of its
 * methods returns a failed Result holding an IllegalStateException.
 */
package com.velnoro.p3.platform.capture

import com.velnoro.p3.api.capture.CaptureAckResponse
import com.velnoro.p3.api.capture.CaptureDeviceReadResponse
import com.velnoro.p3.api.capture.CaptureMatchHintsReportRequest
import com.velnoro.p3.api.capture.CaptureMatchHintsReportResponse
import com.velnoro.p3.api.capture.CaptureMediaUploadResponse
import com.velnoro.p3.api.capture.CaptureSearchClaimRequest
import com.velnoro.p3.api.capture.CaptureSearchClaimResponse

interface ContentCapture {
    /**
     * Unlike submitText, this variant takes a sourceUrl rather than the text itself, and its mode
     * has no default.
     */
    suspend fun submitTextWithMode(sourceUrl: String, submissionId: String, mode: String): Result<CaptureAckResponse>
    /**
     * Overrides inherit this "FULL" default, because Kotlin forbids an override from declaring its
     * own, so omitting mode on any implementation passes "FULL".
     */
    suspend fun submitText(text: String, submissionId: String, mode: String = "FULL"): Result<CaptureAckResponse>
    /**
     * No sourceUrl here: bytes come first, then their mimeType.
     */
    suspend fun submitMedia(bytes: ByteArray, mimeType: String, submissionId: String, mode: String): Result<CaptureAckResponse>
    /**
     * Unlike submitMedia, sourceUrl comes before the bytes here, so positional callers must keep this
     * order.
     */
    suspend fun submitFile(sourceUrl: String, bytes: ByteArray, mimeType: String, submissionId: String, mode: String): Result<CaptureAckResponse>
    /**
     * deleteCapture and releaseCapture both take only a captureId, and success carries no data.
     */
    suspend fun deleteCapture(captureId: String): Result<Unit>
    suspend fun releaseCapture(captureId: String): Result<Unit>
    suspend fun readDevice(deviceId: String): Result<CaptureDeviceReadResponse>
    /**
     * A post is addressed by postId together with a hex content hash; CaptureNotFoundException
     * reports this same pair in its message.
     */
    suspend fun searchClaim(postId: String, contentHashHex: String, request: CaptureSearchClaimRequest): Result<CaptureSearchClaimResponse>
    /**
     * Uses the same postId and content-hash key as searchClaim.
     */
    suspend fun reportMatchHints(postId: String, contentHashHex: String, request: CaptureMatchHintsReportRequest): Result<CaptureMatchHintsReportResponse>

    // Fallback implementation whose every call fails.
    object UnavailableContentCapture : ContentCapture {
        // T is inferred from each caller's return type. Every call builds a new failure with the
        // same message, so the exception alone does not show which operation failed.
        private fun <T> unavailableResult(): Result<T> =
            Result.failure(IllegalStateException("Content capture is unavailable in this environment"))

        // Arguments are ignored, so empty or malformed input gets the same failure as valid input.
        override suspend fun submitTextWithMode(sourceUrl: String, submissionId: String, mode: String): Result<CaptureAckResponse> =
            unavailableResult()

        override suspend fun submitText(text: String, submissionId: String, mode: String): Result<CaptureAckResponse> =
            unavailableResult()

        override suspend fun submitMedia(bytes: ByteArray, mimeType: String, submissionId: String, mode: String): Result<CaptureAckResponse> =
            unavailableResult()

        override suspend fun submitFile(sourceUrl: String, bytes: ByteArray, mimeType: String, submissionId: String, mode: String): Result<CaptureAckResponse> =
            unavailableResult()

        // This method is not declared by the interface, so it can only be called through a
        // reference typed as this object itself, and it also returns the failure.
        suspend fun uploadMedia(media: ByteArray, mimeType: String): Result<CaptureMediaUploadResponse> =
            unavailableResult()

        override suspend fun deleteCapture(captureId: String): Result<Unit> =
            unavailableResult()

        override suspend fun releaseCapture(captureId: String): Result<Unit> =
            unavailableResult()

        override suspend fun readDevice(deviceId: String): Result<CaptureDeviceReadResponse> =
            unavailableResult()

        override suspend fun searchClaim(postId: String, contentHashHex: String, request: CaptureSearchClaimRequest): Result<CaptureSearchClaimResponse> =
            unavailableResult()

        // Like every other method here, this returns the shared failure without using postId,
        // contentHashHex or request.
        override suspend fun reportMatchHints(postId: String, contentHashHex: String, request: CaptureMatchHintsReportRequest): Result<CaptureMatchHintsReportResponse> =
            unavailableResult()
    }
}
