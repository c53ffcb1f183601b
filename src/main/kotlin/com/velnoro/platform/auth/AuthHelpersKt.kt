package com.velnoro.platform.auth

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.domain.sync.connect.ConnectedUser
import com.velnoro.p3.domain.sync.connect.ConnectionChoice
import com.velnoro.p3.domain.sync.connect.SourceConnectionGuard
import com.velnoro.music.platform.AuthState

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Ask [guard] how to connect [type], using [lookup] to find the linked account.
 * A null [guard], or a guard that gives no choice, connects directly. A lookup that finds no
 * account counts as a failed lookup, which the guard answers with a direct connect.
 */
public suspend fun chooseConnection(
    guard: SourceConnectionGuard?,
    type: SourceType,
    lookup: suspend () -> ConnectedUser?,
): ConnectionChoice = guard?.connectWithLookup(type) { lookup() ?: error("No $type account found") }
    ?: ConnectionChoice.Connect

/**
 * Normalize any non-success outcome to [AuthState.Disconnected]; only a genuine
 * [AuthState.Authenticated] stands.
 */
public fun normalizeOutcome(state: AuthState): AuthState =
    if (state is AuthState.Authenticated) state else AuthState.Disconnected

/**
 * Fetch the platform account JSON. [configure] adjusts the GET request.
 * Only the HTTP status is inspected (2xx); the body is parsed only after success.
 * A non-2xx throws a failure that carries the status code but never the response body.
 */
internal suspend fun fetchAccountJson(
    client: HttpClient,
    url: String,
    configure: HttpRequestBuilder.() -> Unit,
): JsonObject {
    // configure runs inside the GET builder, so its headers and parameters apply to this single
    // request.
    val response = client.get(url) {
        configure()
    }
    val body = response.bodyAsText()
    if (!response.status.isSuccess()) {
        // The message holds only the numeric status, e.g. "Account lookup failed with 404".
        throw IllegalStateException("Account lookup failed with ${response.status.value}")
    }
    // Throws if the body is not valid JSON, or if its top level is not an object (for example an
    // array).
    return Json.parseToJsonElement(body).jsonObject
}

/** Read a non-blank string field, or null if absent/null/blank. */
internal fun JsonObject.getNonBlankString(key: String): String? =
    (this[key] as? JsonPrimitive)?.takeIf { it.content != "null" }?.content
        ?.takeIf { it.isNotBlank() }

/**
 * A null receiver or a non-object element gives null instead of throwing.
 */
internal fun JsonElement?.asJsonObject(): JsonObject? = this as? JsonObject

/**
 * A null receiver or a non-array element gives null instead of throwing.
 */
internal fun JsonElement?.asJsonArray(): JsonArray? = this as? JsonArray
