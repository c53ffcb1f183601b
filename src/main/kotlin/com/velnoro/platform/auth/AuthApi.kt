package com.velnoro.platform.auth

import com.velnoro.p3.api.auth.AuthResponse
import com.velnoro.p3.api.auth.ConfirmationStatusResponse
import com.velnoro.p3.api.auth.ErrorResponse
import com.velnoro.p3.api.auth.ForgotPasswordRequest
import com.velnoro.p3.api.auth.GenericMessageResponse
import com.velnoro.p3.api.auth.LoginRequest
import com.velnoro.p3.api.auth.LoginResponse
import com.velnoro.p3.api.auth.MagicLinkPollRequest
import com.velnoro.p3.api.auth.MagicLinkPollResponse
import com.velnoro.p3.api.auth.MagicLinkRequest
import com.velnoro.p3.api.auth.RegisterRequest
import com.velnoro.p3.api.auth.RegisterResponse
import com.velnoro.p3.api.auth.ResendConfirmationRequest
import com.velnoro.platform.tangle.EnvironmentManager
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Typed API client for authentication operations using Ktor with Kotlinx Serialization.
 *
 * This API client mirrors the backend auth endpoints and handles the HTTP communication
 * for user registration, login, password reset, magic links and Google sign-in.
 *
 * Key Features:
 * - Type-safe request/response handling via Kotlinx.Serialization
 * - Any non-success status is turned into a typed error result
 * - Extracts and preserves server-provided error messages
 * - Uses the given Ktor HttpClient configured with JSON serialization
 * - NetworkError variants keep transport failures distinct from API failures
 */
class AuthApi(
    private val httpClient: HttpClient,
    private val baseUrlProvider: EnvironmentManager
) {
    /**
     * A getter rather than a stored value, so each request re-reads the environment's URL and a
     * switch takes effect on the next call without rebuilding this client.
     */
    private val baseUrl get() = baseUrlProvider.url

    /**
     * Represents the result of an API call with either success data or error information.
     */
    sealed class ApiResult<out T> {
        /** Successful response with data */
        data class Success<T>(val data: T) : ApiResult<T>()
        
        /**
         * API failure returned by the server.
         * @property retryAfterSeconds Parsed from the Retry-After header when present.
         */
        data class Error(
            val error: String,
            val message: String,
            val statusCode: Int,
            val retryAfterSeconds: Long?
        ) : ApiResult<Nothing>()
        
        /** Network or transport error */
        data class NetworkError(val exception: Throwable) : ApiResult<Nothing>()
    }

    /**
     * Register a new user account.
     */
    suspend fun register(
        email: String,
        password: String,
        name: String?,
        rememberMe: Boolean
    ): ApiResult<RegisterResponse> {
        return try {
            val response = httpClient.post("$baseUrl/auth/register") {
                contentType(ContentType.Application.Json)
                setBody(RegisterRequest(email, password, name, rememberMe))
            }
            
            // isSuccess() is true only for 2xx codes, so redirects and 4xx/5xx statuses all go
            // through parseError.
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body())
            } else {
                parseError(response)
            }
        } catch (e: CancellationException) {
            // On the JVM the coroutines CancellationException is this same class, so rethrowing it
            // here lets cancellation reach the caller instead of being caught by the Throwable
            // clause below and reported as a NetworkError.
            throw e
        } catch (e: Throwable) {
            // This also catches failures inside response.body() on a 2xx status, so a malformed
            // success payload is reported as NetworkError, not as Error.
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Login with email and password.
     */
    suspend fun login(
        email: String,
        password: String,
        rememberMe: Boolean
    ): ApiResult<LoginResponse> {
        return try {
            val response: HttpResponse = httpClient.post("$baseUrl/auth/login") {
                contentType(ContentType.Application.Json)
                setBody(LoginRequest(email, password, rememberMe))
            }
            
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body())
            } else {
                parseError(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Resend confirmation email to the user.
     */
    suspend fun resendConfirmation(email: String): ApiResult<GenericMessageResponse> {
        return try {
            val response = httpClient.post("$baseUrl/auth/resend-confirmation") {
                contentType(ContentType.Application.Json)
                setBody(ResendConfirmationRequest(email))
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body())
            } else {
                parseError(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Check confirmation status for the given email.
     */
    suspend fun checkConfirmationStatus(email: String): ApiResult<ConfirmationStatusResponse> {
        return try {
            val response = httpClient.get("$baseUrl/auth/confirmation-status") {
                // The email goes in the query string; Ktor's parameter() URL-encodes it, so
                // characters such as '+' survive.
                parameter("email", email)
            }
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body())
            } else {
                parseError(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Request a password reset email for the given address.
     */
    suspend fun requestPasswordReset(
        email: String
    ): ApiResult<GenericMessageResponse> {
        return try {
            val response = httpClient.post("$baseUrl/auth/forgot-password") {
                contentType(ContentType.Application.Json)
                setBody(ForgotPasswordRequest(email))
            }
            
            if (response.status.isSuccess()) {
                ApiResult.Success(response.body())
            } else {
                parseError(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Request a magic link email for the given address.
     */
    suspend fun requestMagicLink(
        email: String,
        name: String?,
        rememberMe: Boolean
    ): ApiResult<GenericMessageResponse> {
        return try {
            val response = httpClient.post("$baseUrl/auth/magic-link") {
                contentType(ContentType.Application.Json)
                setBody(
                    MagicLinkRequest(
                        email = email,
                        name = name,
                        rememberMe = rememberMe
                    )
                )
            }

            if (response.status.isSuccess()) {
                ApiResult.Success(response.body())
            } else {
                parseError(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Issue a membership session, sending the given ID as bearer authorization.
     */
    suspend fun fetchMembershipSession(checkoutSessionId: String): ApiResult<AuthResponse> {
        return try {
            val response = httpClient.post("$baseUrl/auth/membership/session") {
                // This request has no body; the checkout session ID is the whole credential, sent
                // as a bearer token.
                header("Authorization", "Bearer $checkoutSessionId")
            }

            if (response.status.isSuccess()) {
                ApiResult.Success(response.body())
            } else {
                parseError(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Poll the backend for magic link completion details.
     */
    suspend fun pollMagicLink(deviceId: String): ApiResult<MagicLinkPollResponse> {
        return try {
            val response = httpClient.post("$baseUrl/auth/magic-link/poll") {
                contentType(ContentType.Application.Json)
                setBody(MagicLinkPollRequest(pollId = deviceId))
            }

            if (response.status.isSuccess()) {
                ApiResult.Success(response.body())
            } else {
                parseError(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Initialize the Google sign-in flow via HTTP GET.
     */
    suspend fun initGoogleSignIn(
        clientRedirectUri: String,
        grantToken: String?,
        allowMembershipPending: Boolean
    ): ApiResult<GoogleInitResponse> {
        return try {
            val response = httpClient.get("$baseUrl/auth/google/init") {
                parameter("clientRedirectUri", clientRedirectUri)
                // The flag is sent only when true; a false value omits the key entirely rather
                // than sending "false".
                if (allowMembershipPending) {
                    parameter("allow_membership_pending", "true")
                }
                // Null and blank tokens are both left out, so an empty string never reaches the
                // server as grantToken.
                if (!grantToken.isNullOrBlank()) {
                    parameter("grantToken", grantToken)
                }
            }

            if (response.status.isSuccess()) {
                ApiResult.Success(response.body())
            } else {
                parseError(response)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            ApiResult.NetworkError(e)
        }
    }

    /**
     * Parse an error response from the server.
     */
    private suspend fun parseError(response: HttpResponse): ApiResult.Error {
        // The body may be HTML from a proxy, empty, or JSON of another shape. Any such decode
        // failure falls back to a synthetic error rather than surfacing a transport failure for a
        // response that did arrive.
        val errorBody = try {
            // Parse error response body
            response.body<ErrorResponse>()
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in the request methods: a cancelled body read must
            // not be turned into the fallback error.
            throw e
        } catch (e: Throwable) {
            // If parsing fails, fall back to a generic error
            ErrorResponse("unknown", "Request failed with status ${response.status.value}")
        }
        // The status code is always taken from the response, never from the body, so it stays
        // accurate when the fallback body is used. For example, an unparseable 502 gives error
        // "unknown" and message "Request failed with status 502".
        return ApiResult.Error(
            error = errorBody.error,
            message = errorBody.message,
            statusCode = response.status.value,
            retryAfterSeconds = response.headers["Retry-After"]?.trim()?.toLongOrNull()
        )
    }

}
