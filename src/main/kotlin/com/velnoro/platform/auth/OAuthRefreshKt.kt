/*
 * Refreshes OAuth tokens by posting form-encoded requests to a token endpoint and classifying each
 * reply as Valid, Revoked or Unreachable. refreshToken runs under the caller's Mutex, reuses a
 * newer stored token without a request when preferLatest allows, and retries once after a
 * revocation. postTokenRequest turns HTTP failures into classified results through classifyGrant.
 */
package com.velnoro.platform.auth

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Parameters
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Revocation outranks status: invalid_grant in the error field, or the expired-or-revoked phrase
 * anywhere, gives Revoked. Valid needs a 2xx status and an access_token key, so 200 with
 * {"error":"x"} is Unreachable.
 */
fun classifyGrant(status: Int, body: String): OAuthGrantStatus {
    val oauthError = extractOAuthError(body)
    if (oauthError.equals("invalid_grant", ignoreCase = true)) return OAuthGrantStatus.Revoked
    if (body.contains("token has been expired or revoked", ignoreCase = true)) return OAuthGrantStatus.Revoked
    return if (status in 200..299 && body.contains("\"access_token\"")) OAuthGrantStatus.Valid else OAuthGrantStatus.Unreachable
}

fun extractOAuthError(body: String): String? =
    Regex("\"error\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)

suspend fun checkStatus(
    token: String?,
    assumeValid: Boolean,
    verify: suspend (String) -> OAuthGrantStatus
): OAuthGrantStatus {
    // A null or blank token skips verify, and assumeValid chooses between Valid and NotConnected.
    if (token.isNullOrBlank()) return if (assumeValid) OAuthGrantStatus.Valid else OAuthGrantStatus.NotConnected
    return verify(token)
}

suspend fun postTokenRequest(
    client: HttpClient,
    url: String,
    parameters: Parameters
): OAuthRefreshHttpResult =
    try {
        val response = client.post(url) {
            setBody(FormDataContent(parameters))
            contentType(ContentType.Application.FormUrlEncoded)
        }
        val body = response.bodyAsText()
        OAuthRefreshHttpResult(classifyGrant(response.status.value, body), body)
    } catch (e: ClientRequestException) {
        // An unreadable error body counts as empty, which classifies as Unreachable.
        val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
        OAuthRefreshHttpResult(classifyGrant(e.response.status.value, body), body)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        OAuthRefreshHttpResult(OAuthGrantStatus.Unreachable, null)
    }

suspend fun refreshToken(
    client: HttpClient,
    mutex: Mutex,
    tokenUrl: String,
    refreshToken: String,
    latestToken: () -> String?,
    preferLatest: () -> Boolean,
    parametersFor: (String) -> Parameters
): OAuthRefreshAttempt = mutex.withLock {
    val latest = latestToken()
    // Another caller already replaced the token, so it is reported Valid without a request.
    if (!latest.isNullOrBlank() && latest != refreshToken && preferLatest()) {
        return@withLock OAuthRefreshAttempt(
            result = OAuthRefreshHttpResult(OAuthGrantStatus.Valid, null),
            refreshTokenUsed = latest,
            skippedNetworkCall = true
        )
    }
    val result = postTokenRequest(client, tokenUrl, parametersFor(refreshToken))
    if (result.status != OAuthGrantStatus.Revoked) {
        return@withLock OAuthRefreshAttempt(result, refreshToken)
    }
    // The token may have been replaced meanwhile; retry once with the newer one.
    val fallback = latestToken()?.takeIf { it.isNotBlank() && it != refreshToken }
        ?: return@withLock OAuthRefreshAttempt(result, refreshToken)
    // There is only one retry, and its result is returned whatever its status.
    val retry = postTokenRequest(client, tokenUrl, parametersFor(fallback))
    OAuthRefreshAttempt(retry, fallback)
}
