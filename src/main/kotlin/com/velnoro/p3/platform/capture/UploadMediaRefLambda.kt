package com.velnoro.p3.platform.capture

private class UploadMediaRefLambda(
    private val owner: KtorCaptureApiClient,
) {
    // Uploads the media and yields its ref, or null when the upload failed.
    suspend fun runWith(bytes: ByteArray, contentType: String): String? {
        // getOrNull drops the failure cause, so callers see only null.
        val response = owner.uploadCaptureMediaPublic(bytes, contentType).getOrNull()
        return response?.ref
    }
}
