package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Builds statdownload URLs from Bandcamp `/download/…` URLs and reads their responses,
 * which carry either a `download_url` or a `retry_url`. Pure logic only; no HTTP.
 */
object DownloadUrlParser {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The statdownload form of a Bandcamp `/download/...` URL: same path, with the
     * `.rand` value and `.vrs=1` appended as query parameters.
     */
    fun buildStatUrl(downloadUrl: String, randValue: Long): String {
        // Only the first "/download/" changes, e.g. "/download/album?id=1" becomes
        // "/statdownload/album?id=1".
        val statUrl = downloadUrl.replaceFirst("/download/", "/statdownload/")
        // Joins with & when a query already exists: "/statdownload/album?id=1&.rand=42&.vrs=1".
        val separator = if (statUrl.contains('?')) '&' else '?'
        return "$statUrl$separator.rand=$randValue&.vrs=1"
    }

    /**
     * Reads a statdownload response. JSONP bodies wrap the payload in
     * `...statResult({..})`; slice out the object and parse it. Anything
     * unparseable is reported as unreadable rather than thrown.
     */
    fun parseResponse(body: String): DownloadLinkResult {
        val objectBody = extractJsonObject(body) ?: return DownloadLinkResult.Unreadable
        val downloadUrl = (objectBody["download_url"] as? JsonPrimitive)?.contentOrNull
        val result = (objectBody["result"] as? JsonPrimitive)?.contentOrNull
        return when {
            // An "ok" result with a blank URL is not treated as ready; it falls through to
            // NotReady.
            result == "ok" && !downloadUrl.isNullOrBlank() -> DownloadLinkResult.Ready(downloadUrl)
            // An error that has no usable retry URL cannot be retried, so it is reported as
            // unreadable.
            result == "err" && (objectBody["retry_url"] as? JsonPrimitive)?.contentOrNull.isNullOrBlank() ->
                DownloadLinkResult.Unreadable
            else -> DownloadLinkResult.NotReady(
                (objectBody["retry_url"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() },
            )
        }
    }

    private fun extractJsonObject(body: String): JsonObject? {
        val trimmed = body.trim()
        // A body that starts with a brace is plain JSON. Anything else is searched for the JSONP
        // wrapper.
        if (trimmed.startsWith("{")) {
            // Parse errors and non-object top-level values both become null.
            return runCatching { json.parseToJsonElement(trimmed).jsonObject }.getOrNull()
        }
        val start = body.indexOf("statResult")
        if (start < 0) return null
        val braceOpen = body.indexOf('{', start)
        if (braceOpen < 0) return null
        // The last ')' and the last '}' before it bound the object, so nested braces stay inside
        // the slice.
        val parenClose = body.lastIndexOf(')')
        if (parenClose <= braceOpen) return null
        val braceClose = body.lastIndexOf('}', parenClose)
        return if (braceClose <= braceOpen) {
            null
        } else {
            runCatching { json.parseToJsonElement(body.substring(braceOpen, braceClose + 1)).jsonObject }
                .getOrNull()
        }
    }

    /** Outcome of one statdownload call; see [parseResponse] for how it is classified. */
    sealed interface DownloadLinkResult {
        /** The archive is ready; download from [downloadUrl]. */
        data class Ready(val downloadUrl: String) : DownloadLinkResult

        /** Not ready yet; [retryUrl] is the retry URL the response gave, when present. */
        data class NotReady(val retryUrl: String?) : DownloadLinkResult

        /** The response couldn't be parsed, or reported an error without a retry URL. */
        data object Unreadable : DownloadLinkResult
    }
}
