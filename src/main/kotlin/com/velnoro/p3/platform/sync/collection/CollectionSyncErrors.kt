/*
 * Decides whether a failure is a connectivity problem by walking its cause chain and matching
 * class simple names, plus message fragments for IOException-named types. logFailure uses that
 * decision to log a warning or an error with the throwable attached. describeFailure supplies the
 * text for the warning. CollectionSyncErrors forwards to these top-level functions.
 */
package com.velnoro.p3.platform.sync.collection

import com.velnoro.p3.logging.Logger2

/**
 * Matches by simple name, whatever the package; for example, an IllegalStateException whose cause
 * is a ConnectException fails the first pass, then matches on the cause and returns true.
 */
fun isConnectivityError(e: Throwable): Boolean {
    var cur: Throwable? = e
    while (cur != null) {
        // A class without a simple name, such as an anonymous one, then matches none of the name
        // tests.
        val name = cur::class.simpleName.orEmpty()
        val msg = cur.message.orEmpty()
        if (name.endsWith("ConnectException") ||
            name.endsWith("SocketTimeoutException") ||
            name.endsWith("UnknownHostException") ||
            name.endsWith("ConnectTimeoutException") ||
            name.contains("HttpRequestTimeout", ignoreCase = true) ||
            name.endsWith("IOException") && (
                msg.contains("Failed to connect", ignoreCase = true) ||
                    msg.contains("Connection refused", ignoreCase = true) ||
                    msg.contains("timed out", ignoreCase = true) ||
                    msg.contains("Network is unreachable", ignoreCase = true)
                )
        ) {
            return true
        }
        cur = cur.cause
    }
    return false
}

fun Throwable.describeFailure(baseUrl: String? = null): String {
    // A null or blank message falls back to the default; with baseUrl b this gives "connection
    // failed (backend=b)".
    val detail = message?.takeIf { it.isNotBlank() } ?: "connection failed"
    return if (baseUrl != null) "$detail (backend=$baseUrl)" else detail
}

/**
 * Logs collection sync transport failures so "server not running" reads as a warning,
 * not an actionable error.
 */
fun Logger2.logFailure(
    tag: String,
    operation: String,
    e: Throwable,
    baseUrl: String? = null,
) {
    if (isConnectivityError(e)) {
        // Only a message is passed, with no throwable.
        warn(tag) { backendUnavailableMessage(operation, e, baseUrl) }
    } else {
        // The throwable is attached here, and the message names only the operation.
        errorWithThrowable(tag, e) { operationFailedMessage(operation) }
    }
}

private fun backendUnavailableMessage(operation: String, e: Throwable, baseUrl: String?): String =
    "Collection sync backend unavailable during $operation: ${e.describeFailure(baseUrl)}"

private fun operationFailedMessage(operation: String): String =
    "Collection sync $operation failed"

/** The functions above, for callers that reach them as `CollectionSyncErrors.f(...)`. */
object CollectionSyncErrors {
    fun isConnectivityError(e: Throwable): Boolean =
        com.velnoro.p3.platform.sync.collection.isConnectivityError(e)

    fun describeFailure(e: Throwable, baseUrl: String? = null): String = e.describeFailure(baseUrl)

    fun logFailure(logger: Logger2, tag: String, operation: String, e: Throwable, baseUrl: String? = null) =
        logger.logFailure(tag, operation, e, baseUrl)

    /**
     * Passes no baseUrl, so the logged text never has a backend suffix.
     */
    fun report(logger: Logger2, tag: String, operation: String, e: Throwable) = logger.logFailure(tag, operation, e)
}
