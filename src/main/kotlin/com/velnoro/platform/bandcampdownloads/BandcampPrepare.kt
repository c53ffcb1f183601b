package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Bandcamp prepares a purchase archive before it can be fetched: the download link's
 * `statdownload` twin answers with the archive URL once it is ready.
 */
object BandcampPrepare {

    /** The outcome of one status poll. */
    sealed class Status {
        /** The archive is ready at [url]. */
        data class Ready(val url: String) : Status()

        /** Still preparing; poll [nextStatusUrl] next when given, else the same status URL. */
        data class Pending(val nextStatusUrl: String?) : Status()

        /** The answer could not be read. */
        data object Unreadable : Status()
    }

    /** Status URL of [downloadUrl]; [nowMs] keeps the poll from being answered by a cache. */
    fun statusUrl(downloadUrl: String, nowMs: Long): String {
        val base = downloadUrl.replaceFirst("/download/", "/statdownload/")
        val separator = if ('?' in base) '&' else '?'
        return "$base$separator.vrs=1&.rand=$nowMs"
    }

    /** Reads a status answer: `result` "ok" with a `download_url` is ready, anything else readable is pending. */
    fun parse(text: String): Status {
        // The answer may come wrapped in a callback; the JSON object is what lies between the braces.
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) return Status.Unreadable
        val obj = runCatching { Json.parseToJsonElement(text.substring(start, end + 1)) as? JsonObject }
            .getOrNull() ?: return Status.Unreadable
        fun field(key: String): String? =
            runCatching { obj[key]?.jsonPrimitive?.contentOrNull }.getOrNull()?.takeIf { it.isNotBlank() }
        val result = field("result") ?: return Status.Unreadable
        val url = field("download_url")
        return if (result == "ok" && url != null) Status.Ready(url) else Status.Pending(field("retry_url"))
    }
}
