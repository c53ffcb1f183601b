package com.velnoro.music.platform.opensubsonic

import io.ktor.client.HttpClient
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.parameters
import kotlin.time.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Funkwhale's OAuth 2.0 authorization-code flow with PKCE.
 *
 * The flow is three steps:
 * 1. [registerApp] — POST the client metadata (our scopes + the redirect URI) to
 *    `/api/v1/oauth/apps/` and read back a `client_id` / `client_secret`.
 * 2. [buildAuthorizationUrl] — assemble the browser URL that carries the PKCE challenge.
 * 3. [exchangeAuthorizationCode] / [refreshAccessToken] — POST to `/api/v1/oauth/token/`.
 *
 * [clock] is used to turn the token lifetime into [FunkwhaleTokens.expiresAtEpochMs].
 */
internal class FunkwhaleOAuth(
    private val httpClient: HttpClient,
    private val json: Json,
    private val clock: Clock,
) {
    /** Registers the application with the server and returns the credentials it issued. */
    suspend fun registerApp(serverUrl: String, redirectUri: String): FunkwhaleOAuthClient {
        val response =
            httpClient
                .request("${serverUrl.trimEnd('/')}/api/v1/oauth/apps/") {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    setBody(
                        json.encodeToString(
                            RegisterRequest(
                                name = "Tangle",
                                redirectUris = redirectUri,
                                scopes = "read:libraries read:favorites read:playlists",
                            ),
                        ),
                    )
                }
        val status = response.status.value
        // A failed registration throws a different error type from token failures, so callers can
        // tell the two steps apart. The body is not read on failure.
        if (status !in 200..299) throw FunkwhaleRegistrationError(status)
        val responseText = response.bodyAsText()
        // Throws if client_id or client_secret is absent, since neither has a default.
        val registered = json.decodeFromString<RegisteredApp>(responseText)
        return FunkwhaleOAuthClient(
            clientId = registered.clientId,
            clientSecret = registered.clientSecret,
            redirectUri = redirectUri,
        )
    }

    /**
     * Builds the URL to open in the system browser. [state] is passed through to the redirect;
     * [codeChallenge] is the S256 challenge derived from the verifier held back for the exchange.
     */
    fun buildAuthorizationUrl(
        serverUrl: String,
        client: FunkwhaleOAuthClient,
        codeChallenge: String,
        state: String,
    ): String =
        URLBuilder("${serverUrl.trimEnd('/')}/authorize")
            .apply {
                parameters.append("response_type", "code")
                parameters.append("client_id", client.clientId)
                parameters.append("redirect_uri", client.redirectUri)
                // Must stay identical to the scopes sent in registerApp, because both places
                // repeat the literal.
                parameters.append("scope", "read:libraries read:favorites read:playlists")
                parameters.append("state", state)
                parameters.append("code_challenge", codeChallenge)
                // The server will hash the verifier later sent to exchangeAuthorizationCode with
                // SHA-256 and compare it to codeChallenge. The two must come from the same
                // verifier.
                parameters.append("code_challenge_method", "S256")
            }
            .buildString()

    /** Trades the [code] from the redirect for tokens, proving ownership with the verifier. */
    suspend fun exchangeAuthorizationCode(
        serverUrl: String,
        client: FunkwhaleOAuthClient,
        code: String,
        codeVerifier: String,
    ): FunkwhaleTokens =
        postTokenRequest(
            serverUrl,
            mapOf(
                "grant_type" to "authorization_code",
                "code" to code,
                "redirect_uri" to client.redirectUri,
                "client_id" to client.clientId,
                "client_secret" to client.clientSecret,
                "code_verifier" to codeVerifier,
            ),
        )

    /** Mints a new access token from [refreshToken]. */
    suspend fun refreshAccessToken(
        serverUrl: String,
        client: FunkwhaleOAuthClient,
        refreshToken: String,
    ): FunkwhaleTokens =
        postTokenRequest(
            serverUrl,
            mapOf(
                "grant_type" to "refresh_token",
                "refresh_token" to refreshToken,
                "client_id" to client.clientId,
                "client_secret" to client.clientSecret,
            ),
        )

    /**
     * Both grant types share this path. The token endpoint takes a form-encoded body, while
     * registration sends JSON.
     */
    private suspend fun postTokenRequest(
        serverUrl: String,
        form: Map<String, String>,
    ): FunkwhaleTokens {
        val response =
            httpClient.submitForm(
                url = "${serverUrl.trimEnd('/')}/api/v1/oauth/token/",
                formParameters = parameters { form.forEach { (name, value) -> append(name, value) } },
            )
        val status = response.status.value
        // A non-2xx status throws before the body is parsed.
        if (status !in 200..299) throw FunkwhaleHttpError(status)
        val responseText = response.bodyAsText()
        val token = json.decodeFromString<TokenResponse>(responseText)
        return FunkwhaleTokens(
            accessToken = token.accessToken,
            refreshToken = token.refreshToken,
            expiresAtMs =
                token.expiresIn?.let { seconds -> clock.now().toEpochMilliseconds() + seconds * 1_000 },
        )
    }

    companion object

    @Serializable
    private data class RegisterRequest(
        val name: String,
        @SerialName("redirect_uris") val redirectUris: String,
        val scopes: String,
    )

    @Serializable
    private data class RegisteredApp(
        @SerialName("client_id") val clientId: String,
        @SerialName("client_secret") val clientSecret: String,
    )

    @Serializable
    private data class TokenResponse(
        @SerialName("access_token") val accessToken: String,
        @SerialName("refresh_token") val refreshToken: String? = null,
        @SerialName("expires_in") val expiresIn: Long? = null,
    )
}
