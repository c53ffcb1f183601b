package com.velnoro.network

/** A failure that search and list calls must pass on instead of turning it into an empty result. */
open class FatalApiException(message: String, cause: Throwable? = null) : Exception(message, cause)
