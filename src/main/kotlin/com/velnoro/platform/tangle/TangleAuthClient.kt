/*
 * Supplies anonymous access tokens for the TokenSource interface, caching each token with its
 * expiry both in memory and in PreferencesRepository. getAccessToken checks the memory copy, then
 * the stored copy, and only then posts a signed device fingerprint to the anonymous auth endpoint.
 * A successful response fills both caches. Any non-success status or thrown error is logged and
 * yields null. refreshAccessToken clears both caches, so the next getAccessToken goes to the
 * network.
 */
package com.velnoro.platform.tangle

import com.velnoro.p3.api.auth.AnonymousAuthRequest
import com.velnoro.p3.api.auth.AuthResponse
import com.velnoro.p3.api.auth.DeviceFingerprint
import com.velnoro.p3.api.auth.PlatformInfo
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.p3.logging.Logger2
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.InetAddress
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class TangleAuthClient(
    private val httpClient: HttpClient,
    private val apiConfig: EnvironmentManager,
    private val preferences: PreferencesRepository,
    private val appVersion: String,
    private val requestSigner: RequestSigner,
    private val logger: Logger2,
) : TokenSource {

    /**
     * Volatile so that a token written on one thread is seen by coroutines on other threads. It is
     * paired with tokenExpiryMillis, where 0 always counts as expired.
     */
    @Volatile
    private var cachedToken: String? = null
    @Volatile
    private var tokenExpiryMillis: Long = 0

    private val json = Json { configureJson(this) }

    suspend fun prefetchToken() {
        getAccessToken()
    }

    override suspend fun getAccessToken(): String? {
        val token = cachedToken
        // A token within five minutes of expiry counts as expired here, so the call falls through
        // to the stored copy and then to a fetch.
        if (token != null && !isExpired(tokenExpiryMillis)) return token
        return getCachedToken() ?: fetchToken()
    }

    override suspend fun refreshAccessToken() {
        // Clears the memory and stored copies together; clearing only memory would let
        // getCachedToken restore the old token.
        cachedToken = null
        tokenExpiryMillis = 0L
        preferences.setAnonymousToken(null)
        preferences.setAnonymousTokenExpiry(0L)
    }

    private fun getCachedToken(): String? {
        val token = preferences.getAnonymousToken() ?: return null
        val expires = preferences.getAnonymousTokenExpiry()
        if (isExpired(expires)) {
            return null
        }

        // Promotes the stored token into memory so later calls skip the preferences lookup.
        cachedToken = token
        tokenExpiryMillis = expires
        return token
    }

    private suspend fun fetchToken(): String? {
        return runCatching {
            val fingerprint = DeviceFingerprint(
                deviceName(),
                deviceId(),
                PlatformInfo(
                    os = System.getProperty("os.name") ?: "unknown",
                    osVersion = System.getProperty("os.version") ?: "unknown",
                    appVersion = appVersion,
                    locale = Locale.getDefault().toLanguageTag(),
                ),
            )
            val requestBody = json.encodeToString(AnonymousAuthRequest(fingerprint))
            val bodyBytes = requestBody.toByteArray(Charsets.UTF_8)
            val authPath = "/auth/anonymous"

            val response: HttpResponse = httpClient.post(apiConfig.url + authPath) {
                contentType(ContentType.Application.Json)
                // Signs the method, the path and the exact UTF-8 bytes of requestBody, which
                // setBody then sends, so the signed bytes match the body sent.
                requestSigner.sign(this, "POST", authPath, bodyBytes)
                setBody(requestBody)
            }

            if (!response.status.isSuccess()) {
                val body = response.bodyAsText()
                logger.warn(TAG) { authLogMessage(response, this, authPath, body) }
                return@runCatching null
            }

            val auth = response.body<AuthResponse>()
            // For example, expiresInSeconds of 3600 gives now plus 3,600,000 ms, and isExpired
            // reports the token expired after 3,300,000 ms because of the buffer.
            val expiry = System.currentTimeMillis() + (auth.expiresInSeconds * 1000)
            cachedToken = auth.accessToken
            tokenExpiryMillis = expiry
            preferences.setAnonymousToken(auth.accessToken)
            preferences.setAnonymousTokenExpiry(expiry)
            auth.accessToken
        }.onFailure { error ->
            logger.warn(TAG) { failureMessage(error) }
        }.getOrNull()
    }

    /**
     * True once now plus the 300,000 ms buffer reaches expiry; for example, a token expiring in
     * four minutes is already treated as expired.
     */
    private fun isExpired(expiry: Long): Boolean =
        System.currentTimeMillis() + EXPIRY_BUFFER_MILLIS >= expiry

    private fun deviceName(): String =
        runCatching {
            val hostName = InetAddress.getLocalHost().hostName
            val userName = System.getProperty("user.name") ?: "unknown"
            "$hostName-$userName"
        }.getOrElse { "unknown-machine" }

    private fun deviceId(): String {
        // Generates the id only when none is stored and persists it, so later fingerprints reuse
        // the same id.
        return preferences.getDeviceId() ?: UUID.randomUUID().toString().also { preferences.setDeviceId(it) }
    }

    companion object {
        private const val TAG = "TangleAuthClient"
        private const val EXPIRY_BUFFER_MILLIS = 300_000L
    }

    private fun configureJson(builder: JsonBuilder) {
        // These settings affect only this instance, which here only encodes the request body;
        // explicitNulls false leaves null properties out of that body.
        builder.ignoreUnknownKeys = true
        builder.explicitNulls = false
    }

    private fun authLogMessage(
        response: HttpResponse,
        authClient: TangleAuthClient,
        authPath: String,
        body: String
    ): String {
        return "Anonymous auth returned ${response.status.value} from " +
            "${authClient.apiConfig.url}$authPath: $body"
    }

    private fun failureMessage(error: Throwable): String {
        return "Failed to obtain anonymous access token: ${error.message}"
    }
}
