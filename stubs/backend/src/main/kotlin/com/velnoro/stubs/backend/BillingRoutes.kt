// Stand-in for the product's backend ("Tangle"), which can't be had: billing that lists offers and never takes a payment.
package com.velnoro.stubs.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.origin
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable

@Serializable internal data class BillingCopyBody(val subscribeCta: String, val confirmBlurb: String, val statusHeadline: String? = null)
@Serializable internal data class CheckoutBody(val kind: String, val url: String? = null, val offerId: String? = null)
@Serializable internal data class ManageBody(val kind: String, val url: String? = null)
@Serializable internal data class PriceBody(val amountMinor: Long, val currency: String, val display: String, val interval: String)
@Serializable internal data class OfferItemBody(val id: String, val title: String, val body: String? = null)
@Serializable internal data class OfferSectionBody(val type: String, val title: String? = null, val items: List<OfferItemBody>? = null)
@Serializable
internal data class ContributionPlanBody(
    val interval: String,
    val currency: String,
    val minAmountMinor: Long,
    val maxAmountMinor: Long,
    val presetAmountsMinor: List<Long>,
    val recommendedAmountMinor: Long? = null,
)

@Serializable
internal data class OfferBody(
    val schemaVersion: Int,
    val offerId: String,
    val price: PriceBody,
    val sections: List<OfferSectionBody>,
    val checkout: CheckoutBody,
    val copy: BillingCopyBody,
    val plans: List<PriceBody>,
    val contributionPlans: List<ContributionPlanBody>? = null,
    val profile: String? = null,
    val perks: List<PerkBody>,
)
@Serializable internal data class PerkBody(val id: String, val status: String, val title: String, val body: String? = null)

@Serializable
internal data class SubscriptionBody(
    val schemaVersion: Int,
    val status: String,
    val channel: String? = null,
    val periodEnd: String? = null,
    val copy: BillingCopyBody,
    val manage: ManageBody,
)

@Serializable internal data class ContributionBody(val interval: String, val amountMinor: Long)
@Serializable internal data class CheckoutRequestBody(val channel: String, val maxSchemaVersion: Int = 1, val contribution: ContributionBody? = null)
@Serializable internal data class CheckoutResponseBody(val schemaVersion: Int, val checkout: CheckoutBody)
@Serializable internal data class CancelBody(val schemaVersion: Int, val status: String, val copy: BillingCopyBody, val manage: ManageBody, val periodEnd: String? = null)
@Serializable internal data class PortalBody(val url: String)
@Serializable internal data class RestoreRequestBody(val provider: String, val payload: String, val channel: String)
@Serializable internal data class RestoreBody(val schemaVersion: Int, val status: String, val copy: BillingCopyBody)
@Serializable internal data class CodeBody(val code: String)
@Serializable internal data class GrantBody(val grantToken: String)
@Serializable internal data class CodeCheckBody(val valid: Boolean, val grantToken: String? = null, val copy: String? = null)
@Serializable internal data class RedeemBody(val activated: Boolean)

private const val SCHEMA_VERSION = 1
private const val OFFER_ID = "supporter"
private val MONTHLY = PriceBody(400, "EUR", "€4 / month", "month")
private val YEARLY = PriceBody(4000, "EUR", "€40 / year", "year")
private val COPY = BillingCopyBody("Become a supporter", "Your support keeps the app going.")
private val WEB_CHANNELS = setOf("web", "desktop_direct", "desktop_windows_store")
/** The offer profiles the stand-in knows; any other asked for is answered without one (not honored). */
private val PROFILES = setOf("subscription_v2")
private val PERKS = listOf(
    PerkBody("sync", "current", "Collection sync across devices"),
    PerkBody("capture", "current", "Capture music from social posts"),
    PerkBody("shared", "current", "Shared playlists"),
    PerkBody("more", "upcoming", "More to come"),
)
/** Contributions on the web channels: whole amounts per month, between min and max. */
private val CONTRIBUTION_PLANS = listOf(
    ContributionPlanBody("month", "EUR", 200, 5000, listOf(300, 500, 1000), 500),
    ContributionPlanBody("year", "EUR", 2400, 60000, listOf(3600, 6000, 12000), 6000),
)

private fun RoutingContext.baseUrl(): String {
    val origin = call.request.origin
    return "${origin.scheme}://${origin.serverHost}:${origin.serverPort}"
}

internal fun Route.billingRoutes(store: BackendStore) {
    get("/billing/offer") {
        val channel = call.request.queryParameters["channel"] ?: "desktop_direct"
        val version = call.request.queryParameters["maxSchemaVersion"]?.toIntOrNull() ?: SCHEMA_VERSION
        val web = channel in WEB_CHANNELS
        call.respond(
            OfferBody(
                schemaVersion = minOf(version, SCHEMA_VERSION),
                offerId = OFFER_ID,
                price = MONTHLY,
                sections = listOf(
                    OfferSectionBody("available_now", "Available now", listOf(OfferItemBody("sync", "Collection sync across devices"), OfferItemBody("capture", "Capture from social posts"), OfferItemBody("shared", "Shared playlists"))),
                    OfferSectionBody("coming_soon", "Coming soon"),
                ),
                checkout = if (web) CheckoutBody("open_url", offerId = OFFER_ID) else CheckoutBody("unavailable", offerId = OFFER_ID),
                copy = COPY,
                plans = listOf(MONTHLY, YEARLY),
                contributionPlans = if (web) CONTRIBUTION_PLANS else null,
                profile = call.request.queryParameters["profile"]?.takeIf { it in PROFILES },
                perks = PERKS,
            ),
        )
    }
    get("/billing/subscription") {
        val account = store.accountFor(call) ?: return@get fail(HttpStatusCode.Unauthorized, "unauthorized")
        call.respond(subscriptionOf(account))
    }
    post("/billing/checkout") {
        val account = store.accountFor(call) ?: return@post fail(HttpStatusCode.Unauthorized, "unauthorized")
        val body = runCatching { call.receive<CheckoutRequestBody>() }.getOrNull()
            ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        if (account.paid) return@post fail(HttpStatusCode.Conflict, "already_subscribed", "This account already has a subscription.")
        val contribution = body.contribution
        if (contribution != null) {
            val plan = CONTRIBUTION_PLANS.firstOrNull { it.interval == contribution.interval }
            val perMonth = if (contribution.interval == "year") 1200 else 100
            if (plan == null || contribution.amountMinor % perMonth != 0L) return@post fail(HttpStatusCode.BadRequest, "invalid_contribution")
            if (contribution.amountMinor !in plan.minAmountMinor..plan.maxAmountMinor) {
                return@post fail(HttpStatusCode.BadRequest, "contribution_out_of_range")
            }
        }
        if (body.channel !in WEB_CHANNELS) {
            return@post call.respond(CheckoutResponseBody(SCHEMA_VERSION, CheckoutBody("unavailable", offerId = OFFER_ID)))
        }
        val id = store.newToken()
        store.checkouts[id] = account.id
        call.respond(CheckoutResponseBody(SCHEMA_VERSION, CheckoutBody("open_url", "${baseUrl()}/billing/checkout/$id", OFFER_ID)))
    }
    get("/billing/checkout/{id}") {
        // The page a checkout URL opens: the stand-in takes no payment, so the account stays unpaid.
        if (store.checkouts[call.parameters["id"]] == null) return@get fail(HttpStatusCode.NotFound, "not_found")
        call.respondText("This is a stand-in backend: it takes no payments.", ContentType.Text.Plain)
    }
    post("/billing/cancel") {
        val account = store.accountFor(call) ?: return@post fail(HttpStatusCode.Unauthorized, "unauthorized")
        val sub = subscriptionOf(account)
        call.respond(CancelBody(SCHEMA_VERSION, sub.status, sub.copy, sub.manage))
    }
    get("/billing/portal") {
        // The page a portal URL opens: with nothing ever paid, there is nothing to manage.
        call.respondText("This is a stand-in backend: it takes no payments, so there is no subscription to manage.", ContentType.Text.Plain)
    }
    post("/billing/portal") {
        store.accountFor(call) ?: return@post fail(HttpStatusCode.Unauthorized, "unauthorized")
        call.respond(PortalBody("${baseUrl()}/billing/portal"))
    }
    post("/billing/restore") {
        val account = store.accountFor(call) ?: return@post fail(HttpStatusCode.Unauthorized, "unauthorized")
        runCatching { call.receive<RestoreRequestBody>() }.getOrNull() ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        // No store receipt can be verified here, so nothing is restored.
        call.respond(RestoreBody(SCHEMA_VERSION, subscriptionOf(account).status, COPY))
    }
    post("/billing/waitlist") {
        val body = runCatching { call.receive<EmailBody>() }.getOrNull() ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        store.waitlist += body.email.trim().lowercase()
        call.respond(MessageBody("You are on the list."))
    }
    post("/billing/access-codes/check") {
        runCatching { call.receive<CodeBody>() }.getOrNull() ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        // The stand-in issues no access codes, so none is valid.
        call.respond(CodeCheckBody(valid = false, copy = "This code is not valid."))
    }
    post("/billing/access-codes/redeem") {
        store.accountFor(call) ?: return@post fail(HttpStatusCode.Unauthorized, "unauthorized")
        runCatching { call.receive<GrantBody>() }.getOrNull() ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        call.respond(RedeemBody(activated = false))
    }
}

private fun subscriptionOf(account: Account): SubscriptionBody =
    if (account.paid) {
        SubscriptionBody(SCHEMA_VERSION, "active", copy = COPY.copy(statusHeadline = "You are a supporter"), manage = ManageBody("backend_cancel"))
    } else {
        SubscriptionBody(SCHEMA_VERSION, "none", copy = COPY, manage = ManageBody("open_url"))
    }
