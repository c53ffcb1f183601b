/*
 * Serves as the base for errors that carry a status code, exposed as statusCode, and implements
 * Retryable.
 */
package com.velnoro.network

open class HttpStatusException(
    val statusCode: Int,
    message: String,
) : Exception(message), Retryable
