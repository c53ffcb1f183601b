/*
 * Implements BillingService by calling the backend's /billing endpoints over Ktor and decoding the
 * JSON replies. Most account calls go through requestWithToken and requestWithAccessToken: they
 * send a bearer token, refresh it once after a 401 and retry, and then check the status.
 * throwOnConflict turns a 409 "already_subscribed" reply into a BillingStateException before any
 * other failure becomes an IllegalArgumentException. The test checkout path always targets the DEV
 * default URL. acquireSession picks a saved session with no active subscription and caches it
 * under sessionMutex, and runWithSession gives each of those requests one refresh and retry.
 */
package com.velnoro.platform.billing

import com.velnoro.p3.api.auth.ErrorResponse
import com.velnoro.p3.api.billing.AccessCodeCheckRequest
import com.velnoro.p3.api.billing.AccessCodeCheckResponse
import com.velnoro.p3.api.billing.AccessCodeRedeemRequest
import com.velnoro.p3.api.billing.AccessCodeRedeemResponse
import com.velnoro.p3.api.billing.BillingCancelResponse
import com.velnoro.p3.api.billing.BillingCheckoutRequest
import com.velnoro.p3.api.billing.BillingCheckoutResponse
import com.velnoro.p3.api.billing.BillingJson
import com.velnoro.p3.api.billing.BillingMessages
import com.velnoro.p3.api.billing.BillingOfferResponse
import com.velnoro.p3.api.billing.BillingPortalResponse
import com.velnoro.p3.api.billing.BillingProviderId
import com.velnoro.p3.api.billing.BillingRestoreRequest
import com.velnoro.p3.api.billing.BillingRestoreResponse
import com.velnoro.p3.api.billing.BillingStateException
import com.velnoro.p3.api.billing.BillingSubscriptionResponse
import com.velnoro.p3.api.billing.BillingWaitlistRequest
import com.velnoro.p3.api.billing.ContributionRequest
import com.velnoro.p3.api.billing.DistributionChannel
import com.velnoro.p3.api.billing.SubscriptionStatus
import com.velnoro.p3.logging.Logger2
import com.velnoro.platform.auth.AuthStateService
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.ServerEnvironment
import com.velnoro.platform.tangle.TokenSource
import com.velnoro.platform.tangle.UserSessionAuthTokenProvider

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * tokenSource supplies the bearer for every call to config.url and is also the first candidate
 * that acquireSession tries.
 */
internal class BillingApiClient(
    private val httpClient: HttpClient,
    private val config: EnvironmentManager,
    private val tokenSource: TokenSource,
) : BillingService {
    /**
     * Stays null until acquireSession finds a session with no active subscription. Nothing here
     * resets it, so later test calls keep reusing that session.
     */
    private var cachedSession: TokenSource? = null
    /**
     * Makes concurrent acquireSession calls wait for each other, so only one of them probes
     * candidates and writes cachedSession.
     */
    private val sessionMutex = Mutex()

    override suspend fun offer(channel: DistributionChannel, maxSchemaVersion: Int, profile: String?): BillingOfferResponse {
        // Checked before the token is fetched, so a disabled API makes no network call at all.
        if (!config.isReady) throw IllegalStateException("Tangle API disabled")
        val token = tokenSource.getAccessToken()
        val response = httpClient.get("${config.url}/billing/offer") {
            // The token is optional here: the header is left out when the token is null or blank.
            // There is no 401 refresh or retry on this path.
            if (!token.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $token")
            parameter("channel", channel.wire)
            parameter("maxSchemaVersion", maxSchemaVersion)
            // A null profile is left out of the query rather than sent as an empty value.
            if (profile != null) parameter("profile", profile)
        }
        val body = response.bodyAsText()
        // offer has no 409 mapping, so every non-success reply, including a conflict, becomes an
        // IllegalArgumentException carrying the status and the raw body.
        if (!response.status.isSuccess()) throw IllegalArgumentException("billing request failed: ${response.status} $body")
        return BillingJson.decodeOfferResponse(body)
    }

    override suspend fun subscription(refresh: Boolean, maxSchemaVersion: Int): BillingSubscriptionResponse {
        // The lambda receives the token as `it`, so after a refresh the request is built again
        // with the new bearer.
        val body = requestWithToken {
            httpClient.get("${config.url}/billing/subscription") {
                header(HttpHeaders.Authorization, "Bearer $it")
                parameter("refresh", refresh)
                parameter("maxSchemaVersion", maxSchemaVersion)
            }
        }
        return BillingJson.decodeSubscriptionResponse(body)
    }

    override suspend fun checkout(
        channel: DistributionChannel,
        maxSchemaVersion: Int,
        request: ContributionRequest?,
    ): BillingCheckoutResponse {
        val body = requestWithToken {
            httpClient.post("${config.url}/billing/checkout") {
                header(HttpHeaders.Authorization, "Bearer $it")
                contentType(ContentType.Application.Json)
                setBody(
                    BillingCheckoutRequest(
                        channel = channel,
                        maxSchemaVersion = maxSchemaVersion,
                        contribution = request,
                    ),
                )
            }
        }
        // Decoded through the shared BillingJson.json instance, while offer and subscription use
        // dedicated decode helpers.
        return BillingJson.json.decodeFromString(BillingCheckoutResponse.serializer(), body)
    }

    private fun assertTestCheckoutAllowed() {
        // check throws IllegalStateException. Both guards run before the mutex is taken, so a
        // blocked call never touches cachedSession.
        check(isDemoEnabled()) { "Membership demo is disabled." }
        // The environment is read at call time. Requests still go to
        // ServerEnvironment.DEV.defaultUrl rather than config.url, so this guard keeps the
        // selected backend and the target in agreement.
        check(config.isReady && config.environmentFlow.value == ServerEnvironment.DEV) {
            "Select the DEV backend for Vatly test checkout."
        }
    }

    /** One bearer through the token source, with a single refresh+retry on 401. Returns null when the session is gone. */
    private suspend fun runWithSession(
        source: TokenSource,
        block: suspend (String) -> io.ktor.client.statement.HttpResponse,
    ): io.ktor.client.statement.HttpResponse? {
        // A missing token means the source has no session. The method returns null so each caller
        // can skip that source or fail with its own message.
        val token = source.getAccessToken() ?: return null
        val first = block(token)
        // Any status other than 401, such as 403 or 500, is handed back unchanged for the caller
        // to judge.
        if (first.status != HttpStatusCode.Unauthorized) return first
        // Only one refresh is tried. A second 401 is returned to the caller as a normal response.
        source.refreshAccessToken()
        val retry = source.getAccessToken() ?: return null
        return block(retry)
    }

    /**
     * Finds a saved session on DEV whose account has no active subscription, trying the
     * app session first and then the demo-account sessions. The chosen session is cached.
     */
    private suspend fun acquireSession(): TokenSource {
        assertTestCheckoutAllowed()
        return sessionMutex.withLock {
            // Returns early from the lambda on a cache hit. A caller that waited on the lock sees
            // the session the previous holder stored.
            cachedSession?.let { return@withLock it }
            val logger = Logger2.default()
            // Candidates are built only on a cache miss: the app's tokenSource first, then one new
            // provider per demo account, all sharing one logger.
            val candidates = buildList<TokenSource> {
                add(tokenSource)
                listDemoAccounts().forEach { account ->
                    add(UserSessionAuthTokenProvider(AuthStateService(account, logger), httpClient, config, logger))
                }
            }
            for (source in candidates) {
                // A source without a token, before or after refresh, is skipped.
                val response = runWithSession(source) {
                    httpClient.get("${ServerEnvironment.DEV.defaultUrl}/billing/subscription") {
                        header(HttpHeaders.Authorization, "Bearer $it")
                    }
                } ?: continue
                // Any failure, including a second 401 after the retry, moves on to the next
                // candidate.
                if (!response.status.isSuccess()) continue
                val subscription = BillingJson.decodeSubscriptionResponse(response.bodyAsText())
                // The first candidate whose status is NONE, EXPIRED or CANCELED wins. For example,
                // if the app session reports NONE, no demo account is probed; if it reports
                // ACTIVE, the next candidate is tried.
                if (subscription.status in setOf(
                        SubscriptionStatus.NONE,
                        SubscriptionStatus.EXPIRED,
                        SubscriptionStatus.CANCELED,
                    )
                ) {
                    cachedSession = source
                    return@withLock source
                }
            }
            // Nothing is cached on failure, so the next call probes every candidate again.
            error("No unpaid saved DEV session is available for test checkout.")
        }
    }

    override suspend fun testCheckout(channel: DistributionChannel, request: ContributionRequest): BillingCheckoutResponse {
        val source = acquireSession()
        // Reuses the cached source, so a refresh here updates that source's token and not
        // tokenSource's.
        val response = runWithSession(source) {
            httpClient.post("${ServerEnvironment.DEV.defaultUrl}/billing/checkout") {
                header(HttpHeaders.Authorization, "Bearer $it")
                contentType(ContentType.Application.Json)
                setBody(
                    BillingCheckoutRequest(
                        channel = channel,
                        contribution = request,
                    ),
                )
            }
        } ?: error("The saved DEV session expired.")
        // Maps a 409 to BillingStateException and other failures to short DEV-specific messages.
        val body = readSuccessBody(response)
        val checkout = BillingJson.json.decodeFromString(BillingCheckoutResponse.serializer(), body)
        val hosted = checkout.checkout.url
        // A successful HTTP reply still fails with IllegalStateException unless it carries a URL
        // that starts with the Vatly hosted-checkout prefix.
        check(hosted != null && hosted.startsWith("https://pay.vatly.com/")) {
            "DEV did not return a hosted Vatly checkout."
        }
        return checkout
    }

    override suspend fun testSubscription(): BillingSubscriptionResponse {
        val source = acquireSession()
        val response = runWithSession(source) {
            httpClient.get("${ServerEnvironment.DEV.defaultUrl}/billing/subscription") {
                header(HttpHeaders.Authorization, "Bearer $it")
            }
        } ?: error("The saved DEV session expired.")
        return BillingJson.decodeSubscriptionResponse(readSuccessBody(response))
    }

    private suspend fun readSuccessBody(response: io.ktor.client.statement.HttpResponse): String {
        val body = response.bodyAsText()
        // The conflict check runs first so that "already_subscribed" surfaces as a
        // BillingStateException instead of the generic unavailable message.
        throwOnConflict(response.status, body)
        if (response.status.isSuccess()) return body
        // A 401 here means the retry inside runWithSession also failed. Every other non-success
        // status gets the generic message.
        error(
            if (response.status == HttpStatusCode.Unauthorized) {
                "The DEV test account session expired."
            } else {
                "Vatly test checkout is unavailable on DEV."
            },
        )
    }

    override suspend fun cancel(): BillingCancelResponse {
        val body = requestWithToken {
            httpClient.post("${config.url}/billing/cancel") {
                header(HttpHeaders.Authorization, "Bearer $it")
            }
        }
        return BillingJson.json.decodeFromString(BillingCancelResponse.serializer(), body)
    }

    override suspend fun portal(): BillingPortalResponse {
        val body = requestWithToken {
            httpClient.post("${config.url}/billing/portal") {
                header(HttpHeaders.Authorization, "Bearer $it")
            }
        }
        return BillingJson.json.decodeFromString(BillingPortalResponse.serializer(), body)
    }

    override suspend fun restore(
        provider: BillingProviderId,
        receipt: String,
        channel: DistributionChannel,
    ): BillingRestoreResponse {
        val body = requestWithToken {
            httpClient.post("${config.url}/billing/restore") {
                header(HttpHeaders.Authorization, "Bearer $it")
                contentType(ContentType.Application.Json)
                setBody(
                    BillingRestoreRequest(
                        provider = provider,
                        payload = receipt,
                        channel = channel,
                    ),
                )
            }
        }
        return BillingJson.json.decodeFromString(BillingRestoreResponse.serializer(), body)
    }

    /**
     * Posts the email as a BillingWaitlistRequest. The reply body is read only to check for errors
     * and is otherwise discarded.
     */
    override suspend fun storeAccessToken(email: String) {
        if (!config.isReady) throw IllegalStateException("Tangle API disabled")
        val token = tokenSource.getAccessToken()
        val response = httpClient.post("${config.url}/billing/waitlist") {
            if (!token.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(BillingWaitlistRequest(email = email))
        }
        val body = response.bodyAsText()
        // Unlike offer, this path does map a 409 "already_subscribed" reply.
        throwOnConflict(response.status, body)
        if (!response.status.isSuccess()) throw IllegalArgumentException("billing request failed: ${response.status} $body")
    }

    override suspend fun redeemCode(code: String): AccessCodeRedeemResponse {
        val body = requestWithToken {
            httpClient.post("${config.url}/billing/access-codes/redeem") {
                header(HttpHeaders.Authorization, "Bearer $it")
                contentType(ContentType.Application.Json)
                // The entered code is sent in the grantToken field.
                setBody(AccessCodeRedeemRequest(grantToken = code))
            }
        }
        return BillingJson.json.decodeFromString(AccessCodeRedeemResponse.serializer(), body)
    }

    override suspend fun checkCode(code: String): AccessCodeCheckResponse {
        // Follows the same pattern as offer: the token is optional, there is no retry, and a 409
        // conflict is mapped.
        if (!config.isReady) throw IllegalStateException("Tangle API disabled")
        val token = tokenSource.getAccessToken()
        val response = httpClient.post("${config.url}/billing/access-codes/check") {
            if (!token.isNullOrBlank()) header(HttpHeaders.Authorization, "Bearer $token")
            contentType(ContentType.Application.Json)
            setBody(AccessCodeCheckRequest(code = code))
        }
        val body = response.bodyAsText()
        throwOnConflict(response.status, body)
        if (!response.status.isSuccess()) throw IllegalArgumentException("billing request failed: ${response.status} $body")
        return BillingJson.json.decodeFromString(AccessCodeCheckResponse.serializer(), body)
    }

    private suspend fun requestWithToken(
        block: suspend (String) -> io.ktor.client.statement.HttpResponse,
    ): String {
        if (!config.isReady) throw IllegalStateException("Tangle API disabled")
        // Throws IllegalStateException when there is no token before the request or none after a
        // refresh.
        val response = requestWithAccessToken(block)
        val body = response.bodyAsText()
        // Conflict mapping runs before the generic failure, so callers can catch
        // BillingStateException separately.
        throwOnConflict(response.status, body)
        if (!response.status.isSuccess()) throw IllegalArgumentException("billing request failed: ${response.status} $body")
        return body
    }

    /** Turns a 409 "already_subscribed" reply into a [BillingStateException]; other replies pass. */
    private fun throwOnConflict(status: HttpStatusCode, body: String) {
        if (status != HttpStatusCode.Conflict) return
        // A 409 body that is not ErrorResponse JSON decodes to null and falls through, and the
        // caller then reports it as a generic failure.
        val conflict = runCatching {
            BillingJson.json.decodeFromString(ErrorResponse.serializer(), body)
        }.getOrNull()
        // A 409 with any other error code also falls through unchanged.
        if (conflict?.error == "already_subscribed") {
            // A null or blank server message is replaced by
            // BillingMessages.alreadySubscribedMessage, built from periodEnd.
            val message = conflict.message.takeUnless { it.isNullOrBlank() }
                ?: BillingMessages.alreadySubscribedMessage(conflict.periodEnd)
            throw BillingStateException(
                periodEnd = conflict.periodEnd,
                message = message,
            )
        }
    }

    private suspend fun requestWithAccessToken(
        block: suspend (String) -> io.ktor.client.statement.HttpResponse,
    ): io.ktor.client.statement.HttpResponse {
        // Unlike runWithSession, a missing token throws here instead of returning null.
        val token = tokenSource.getAccessToken() ?: throw IllegalStateException("No access token available")
        val response = block(token)
        if (response.status != HttpStatusCode.Unauthorized) return response
        tokenSource.refreshAccessToken()
        val refreshedToken = tokenSource.getAccessToken() ?: throw IllegalStateException("No access token after refresh")
        // The retried response is returned even if it is still a 401, and requestWithToken then
        // raises the generic failure.
        return block(refreshedToken)
    }

}
