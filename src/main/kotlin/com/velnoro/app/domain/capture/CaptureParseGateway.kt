package com.velnoro.app.domain.capture

/** Resolves one capture post that waits for a device-side read. */
interface CaptureParseGateway {
    suspend fun parseCapture(postId: String): Result<Unit>
}
