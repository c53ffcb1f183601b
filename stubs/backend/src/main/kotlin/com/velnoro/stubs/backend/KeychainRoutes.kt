// Stand-in for the product's backend ("Tangle"), which can't be had: the keychain that roams platform sign-ins between devices.
package com.velnoro.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class DepositBody(
    val mode: String,
    val secret: Map<String, String>,
    val identity: List<JsonElement> = emptyList(),
    val accessToken: String? = null,
    val accessTokenExpiresAtMs: Long? = null,
)
@Serializable internal data class GrantDto(val platform: String, val status: String, val grantVersion: Long, val identity: List<JsonElement>, val updatedAtMs: Long)
@Serializable internal data class GrantListBody(val grants: List<GrantDto>)
@Serializable internal data class AccessBody(val grantVersion: Long, val accessToken: String? = null, val expiresAtMs: Long? = null, val secret: Map<String, String>? = null)
@Serializable internal data class CookieBody(
    val host: String, val name: String, val value: String, val domain: String, val path: String = "/", val secure: Boolean = false,
    val httpOnly: Boolean = false, val expiresEpochSeconds: Long? = null, val sameSite: String? = null,
)
@Serializable internal data class BrowserSessionDeposit(val revision: Long, val cookies: List<CookieBody>)
@Serializable internal data class BrowserSessionBody(val revision: Long, val cookies: List<CookieBody>, val updatedAtMs: Long)
@Serializable internal data class GrantChanged(val type: String = "platform_grant_changed", val platform: String, val grantVersion: Long, val status: String? = null)
@Serializable internal data class BrowserSessionChanged(val type: String = "browser_session_changed", val revision: Long? = null)

internal class Grant(val dto: GrantDto, val secret: Map<String, String>, val accessToken: String?, val expiresAtMs: Long?)

class KeychainData {
    internal val grants = mutableMapOf<String, Grant>()
    internal var browserSession: BrowserSessionBody? = null
}

private val PLATFORMS = setOf("spotify", "tidal", "youtube", "soundcloud", "discogs", "bandcamp", "music_servers")
private val COOKIE_DOMAINS = listOf("youtube.com", "google.com", "soundcloud.com", "bandcamp.com")

private fun allowed(domain: String): Boolean = domain.trim().trimStart('.').lowercase().let { d -> COOKIE_DOMAINS.any { d == it || d.endsWith(".$it") } }

internal fun Route.keychainRoutes(store: BackendStore) {
    suspend fun RoutingContext.keychain(block: suspend (KeychainData, Account) -> Unit) {
        val account = store.accountFor(call) ?: return fail(HttpStatusCode.Unauthorized, "unauthorized")
        if (account.anonymous) return fail(HttpStatusCode.Unauthorized, "sign_in_required")
        block(store.keychains.computeIfAbsent(account.id) { KeychainData() }, account)
    }
    fun changed(account: Account, dto: GrantDto) =
        store.broadcast(account.id, backendJson.encodeToString(GrantChanged.serializer(), GrantChanged(platform = dto.platform, grantVersion = dto.grantVersion, status = dto.status)), kind = "account")

    get("/keychain") {
        keychain { data, _ -> call.respond(GrantListBody(synchronized(data) { data.grants.values.map { it.dto } })) }
    }
    get("/keychain/browser-session") {
        keychain { data, _ ->
            val session = synchronized(data) { data.browserSession } ?: return@keychain fail(HttpStatusCode.NotFound, "not_connected")
            call.respond(session)
        }
    }
    put("/keychain/browser-session") {
        keychain { data, account ->
            val body = runCatching { call.receive<BrowserSessionDeposit>() }.getOrNull() ?: return@keychain fail(HttpStatusCode.BadRequest, "invalid_request")
            // Only cookies of the allowed sites roam.
            val cookies = body.cookies.filter { allowed(it.domain) && allowed(it.host) }
            val stored = synchronized(data) {
                val current = data.browserSession
                if (current != null && body.revision < current.revision) return@synchronized null
                BrowserSessionBody(body.revision, cookies, System.currentTimeMillis()).also { data.browserSession = it }
            } ?: return@keychain fail(HttpStatusCode.Conflict, "stale_revision")
            store.broadcast(account.id, backendJson.encodeToString(BrowserSessionChanged.serializer(), BrowserSessionChanged(revision = stored.revision)), kind = "account")
            call.respond(stored)
        }
    }
    delete("/keychain/browser-session") {
        keychain { data, account ->
            synchronized(data) { data.browserSession = null }
            store.broadcast(account.id, backendJson.encodeToString(BrowserSessionChanged.serializer(), BrowserSessionChanged()), kind = "account")
            call.respond(JsonObject(emptyMap()))
        }
    }
    put("/keychain/{platform}") {
        keychain { data, account ->
            val platform = call.parameters["platform"]!!.lowercase()
            if (platform !in PLATFORMS) return@keychain fail(HttpStatusCode.NotFound, "unknown_platform")
            val body = runCatching { call.receive<DepositBody>() }.getOrNull()
            if (body == null || (body.secret.isEmpty() && body.accessToken == null)) return@keychain fail(HttpStatusCode.BadRequest, "grant_invalid")
            val dto = synchronized(data) {
                val current = data.grants[platform]
                // A fresh sign-in always stores; adopting a device's secret is refused once the grant was revoked elsewhere.
                if (body.mode == "adopt" && current?.dto?.status == "revoked") return@synchronized null
                val dto = GrantDto(platform, "active", (current?.dto?.grantVersion ?: 0) + 1, body.identity, System.currentTimeMillis())
                data.grants[platform] = Grant(dto, body.secret, body.accessToken, body.accessTokenExpiresAtMs)
                dto
            } ?: return@keychain fail(HttpStatusCode.Conflict, "disconnected")
            changed(account, dto)
            call.respond(dto)
        }
    }
    post("/keychain/{platform}/access") {
        keychain { data, _ ->
            val grant = synchronized(data) { data.grants[call.parameters["platform"]!!.lowercase()] }
            if (grant == null || grant.dto.status != "active") return@keychain fail(HttpStatusCode.NotFound, "not_connected")
            val force = call.request.queryParameters["force"] == "true"
            val tokenValid = grant.accessToken != null && grant.expiresAtMs != null && grant.expiresAtMs > System.currentTimeMillis() && !force
            // The stand-in holds no platform app credentials, so it can't mint a fresh token: without a secret to hand on, the device must sign in again.
            if (grant.secret.isEmpty() && !tokenValid) return@keychain fail(HttpStatusCode.Conflict, "needs_reauth")
            call.respond(AccessBody(grant.dto.grantVersion, grant.accessToken.takeIf { tokenValid }, grant.expiresAtMs.takeIf { tokenValid }, grant.secret.takeIf { it.isNotEmpty() }))
        }
    }
    delete("/keychain/{platform}") {
        keychain { data, account ->
            val platform = call.parameters["platform"]!!.lowercase()
            val version = call.request.queryParameters["grantVersion"]?.toLongOrNull()
            val dto = synchronized(data) {
                val current = data.grants[platform] ?: return@synchronized null
                // A revoke for an older grant leaves a newer one alone.
                if (version != null && version != current.dto.grantVersion) return@synchronized current.dto
                current.dto.copy(status = "revoked", grantVersion = current.dto.grantVersion + 1, updatedAtMs = System.currentTimeMillis())
                    .also { data.grants[platform] = Grant(it, emptyMap(), null, null) }
            } ?: return@keychain fail(HttpStatusCode.NotFound, "not_connected")
            if (dto.status == "revoked") changed(account, dto)
            call.respond(JsonObject(emptyMap()))
        }
    }
}
