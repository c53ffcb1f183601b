package com.velnoro.p3.platform.inbox

/** An inbox request that returned a status and an optional error code. */
internal class HttpStatusException(
    val status: Int,
    val code: String?
) : Exception("inbox request returned $status ${code.orEmpty()}")
