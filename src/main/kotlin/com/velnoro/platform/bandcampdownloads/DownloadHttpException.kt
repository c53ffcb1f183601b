package com.velnoro.platform.bandcampdownloads

/**
 * A failed download request, carrying Bandcamp's HTTP status and error code.
 *
 * @property status HTTP status returned by Bandcamp.
 * @property code Bandcamp's error code, when it sent one.
 */
class DownloadHttpException(
    val status: Int,
    message: String,
    val code: String? = null,
) : Exception(message)
