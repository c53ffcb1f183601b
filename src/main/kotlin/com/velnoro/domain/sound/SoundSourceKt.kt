package com.velnoro.domain.sound

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Whether this failure is a connectivity problem (unknown host, refused, unreachable or timed out). */
internal fun IOException.isNetworkError(): Boolean = isTransientNetworkError()

/** Whether the request points at a local path (not an http/https URL) that is not an existing file. */
internal fun SoundAnalysisRequest.isSourceMissing(): Boolean = isLocalFileMissing()

/**
 * Only these four types count; any other IOException is not a network error.
 */
private fun IOException.isTransientNetworkError(): Boolean =
    this is UnknownHostException ||
        this is ConnectException ||
        this is NoRouteToHostException ||
        this is SocketTimeoutException

private fun SoundAnalysisRequest.isLocalFileMissing(): Boolean {
    // URLs are never reported missing here; a local path counts as missing unless it is an
    // existing regular file, so a directory also counts.
    if (audioLocation.startsWith("http://") || audioLocation.startsWith("https://")) return false
    return !File(audioLocation).isFile
}
