package com.velnoro.network

/** An exception marked [Retryable], with an optional cause. */
class NetworkException(message: String, cause: Throwable? = null) : Exception(message, cause), Retryable
