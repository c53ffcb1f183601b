/*
 * Turns HTTP error responses into short one-line messages and retries suspend calls on transient
 * network failures. formatHttpError prefers the JSON error and error_description fields and
 * otherwise falls back to a redacted, truncated raw body. retryWithBackoff asks isNetworkError,
 * which walks the whole cause chain, whether a failure deserves another attempt.
 */
package com.velnoro.platform.auth

import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Shared HTTP-error formatting + transient-network retry:
 * - formatHttpError: extract structured `error` / `error_description` from JSON bodies (or scrub
 *   any token-shaped content from raw bodies).
 * - isNetworkError + retryWithBackoff: linear backoff (500ms / 1s) for transient
 *   network failures only. Other errors are rethrown immediately.
 */
object OAuthHttpSupport {

    fun formatHttpError(statusCode: Int, body: String): String {
        // A body that is not a JSON object, such as plain text, HTML, an array or an empty string,
        // gives null here and goes to the raw-body path.
        val parsed = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        if (parsed != null) {
            // runCatching absorbs the throw from jsonPrimitive when the field is an object or
            // array, so such a field counts as absent.
            val error = runCatching { parsed["error"]?.jsonPrimitive?.contentOrNull }.getOrNull()
            val errorDescription = runCatching {
                parsed["error_description"]?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            // When both fields are missing or blank, valid JSON still falls through to the
            // raw-body form; for example, status 400 with {"error":"invalid_grant"} gives "HTTP
            // 400 error=invalid_grant".
            if (!error.isNullOrBlank() || !errorDescription.isNullOrBlank()) {
                return buildString {
                    append("HTTP ")
                    append(statusCode)
                    if (!error.isNullOrBlank()) append(" error=").append(error)
                    if (!errorDescription.isNullOrBlank()) {
                        append(" error_description=").append(errorDescription)
                    }
                }
            }
        }
        // Redaction runs before take(200), so a token is masked even if the cut lands inside it;
        // newlines become spaces to keep the message on one line.
        val sanitizedBody = body
            .replace(SENSITIVE_PARAM_PATTERN, "\$1=REDACTED")
            .replace('\n', ' ')
            .trim()
            .take(200)
        return "HTTP $statusCode body=$sanitizedBody"
    }

    fun isNetworkError(throwable: Throwable): Boolean {
        // Checking each cause lets a DNS or connection failure wrapped in another exception still
        // count as a network error.
        var cur: Throwable? = throwable
        while (cur != null) {
            val className = cur::class.simpleName.orEmpty()
            val msg = cur.message.orEmpty()
            if (className.contains("UnknownHost", ignoreCase = true) ||
                className.contains("UnresolvedAddress", ignoreCase = true) ||
                msg.contains("Unable to resolve host", ignoreCase = true) ||
                msg.contains("No address associated with hostname", ignoreCase = true) ||
                msg.contains("Unresolved address", ignoreCase = true) ||
                // Darwin networking errors
                msg.contains("hostname could not be found", ignoreCase = true) ||
                msg.contains("NSURLErrorCannotFindHost", ignoreCase = true) ||
                msg.contains("NSURLErrorNotConnectedToInternet", ignoreCase = true) ||
                msg.contains("NSURLErrorTimedOut", ignoreCase = true) ||
                msg.contains("NSURLErrorCannotConnectToHost", ignoreCase = true) ||
                msg.contains("NSURLErrorNetworkConnectionLost", ignoreCase = true) ||
                // NSURLError numeric codes
                msg.contains("Code=-1001") ||
                msg.contains("Code=-1003") ||
                msg.contains("Code=-1004") ||
                msg.contains("Code=-1005") ||
                msg.contains("Code=-1009") ||
                msg.contains("The Internet connection appears to be offline", ignoreCase = true)
            ) return true
            cur = cur.cause
        }
        return false
    }

    /**
     * Group 1 keeps the parameter name, and the value runs until a quote, comma, ampersand,
     * whitespace or closing brace, covering JSON and form bodies; "refresh_token=abc&x=1" becomes
     * "refresh_token=REDACTED&x=1".
     */
    private val SENSITIVE_PARAM_PATTERN = Regex(
        "(?i)\\b(access_token|refresh_token|id_token|client_secret|code_verifier)\\b\\s*[:=]\\s*[\"']?[^\"',&\\s}]+",
    )

    internal suspend fun <T> retryWithBackoff(
        onRetry: ((Int, Throwable) -> Unit)? = null,
        block: suspend () -> T,
    ): T {
        var lastError: Throwable? = null
        // With three attempts, the waits are 500 ms after the first failure and 1000 ms after the
        // second.
        repeat(MAX_ATTEMPTS) { attempt ->
            try {
                return block()
            } catch (e: Throwable) {
                // Non-network errors, and any error on the third attempt, are rethrown unchanged
                // without waiting.
                if (!isNetworkError(e) || attempt == MAX_ATTEMPTS - 1) throw e
                lastError = e
                onRetry?.invoke(attempt + 1, e)
                delay(INITIAL_BACKOFF_MS * (attempt + 1))
            }
        }
        // The final attempt always rethrows, so this line only gives the function a value-free
        // exit for type T.
        throw lastError ?: IllegalStateException("OAuth token transport retry exhausted")
    }

    private const val MAX_ATTEMPTS = 3
    private const val INITIAL_BACKOFF_MS = 500L
}
