// Stand-in for the product's backend ("Tangle"), which can't be had: sign-in, tokens, /user/me and the account event streams.
package com.velnoro.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable internal data class RegisterBody(val email: String, val password: String)
@Serializable internal data class LoginBody(val email: String, val password: String)
@Serializable internal data class EmailBody(val email: String)
@Serializable internal data class RefreshBody(val refreshToken: String)
@Serializable internal data class UsernameBody(val username: String)
@Serializable internal data class MessageBody(val message: String)
@Serializable internal data class ConfirmedBody(val confirmed: Boolean)

@Serializable
internal data class AnonymousBody(val deviceFingerprint: Fingerprint) {
    @Serializable data class Fingerprint(val machineId: String, val installationId: String)
}

@Serializable
internal data class TokenBody(
    val accessToken: String,
    val refreshToken: String? = null,
    val expiresInSeconds: Long,
    val tokenType: String = "Bearer",
    val userId: String? = null,
    val tier: String,
    val emailConfirmed: Boolean? = null,
)

@Serializable
internal data class RegisteredBody(
    val userId: String,
    val email: String,
    val message: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresInSeconds: Long,
    val tokenType: String = "Bearer",
    val tier: String,
    val emailConfirmed: Boolean,
)

@Serializable
internal data class MeBody(
    val userId: String,
    val email: String? = null,
    val displayName: String? = null,
    val tier: String,
    val username: String? = null,
    val usernameChangeable: Boolean,
)

@Serializable internal data class EntitlementChanged(val type: String = "entitlement_changed", val tier: String)
@Serializable internal data class PlayOnDevice(val deviceId: String, val name: String? = null, val platform: String)
@Serializable internal data class PlayOnDevices(val type: String = "play_on_devices", val devices: List<PlayOnDevice>)

private val USERNAME = Regex("^[A-Za-z0-9_.]{3,24}$")

internal fun Route.authRoutes(store: BackendStore) {
    post("/auth/register") {
        val body = runCatching { call.receive<RegisterBody>() }.getOrNull()
        if (body == null || !body.email.contains('@') || body.password.isEmpty()) {
            return@post fail(HttpStatusCode.BadRequest, "invalid_request", "An email and a password are required.")
        }
        val account = store.register(body.email, body.password)
            ?: return@post fail(HttpStatusCode.Conflict, "email_taken", "An account with this email already exists.")
        val tokens = store.issueTokens(account)
        // The stand-in sends no mail, so an account counts as confirmed at once.
        call.respond(
            RegisteredBody(
                account.id, account.email!!, "Account created.", tokens.accessToken, tokens.refreshToken,
                tokens.expiresInSeconds, tier = account.tier, emailConfirmed = true,
            ),
        )
    }
    post("/auth/login") {
        val body = runCatching { call.receive<LoginBody>() }.getOrNull()
            ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        val account = store.login(body.email, body.password)
            ?: return@post fail(HttpStatusCode.Unauthorized, "invalid_credentials", "Wrong email or password.")
        val tokens = store.issueTokens(account)
        call.respond(TokenBody(tokens.accessToken, tokens.refreshToken, tokens.expiresInSeconds, userId = account.id, tier = account.tier, emailConfirmed = true))
    }
    post("/auth/refresh") {
        val body = runCatching { call.receive<RefreshBody>() }.getOrNull()
            ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        val (account, tokens) = store.refresh(body.refreshToken)
            ?: return@post fail(HttpStatusCode.Unauthorized, "invalid_grant", "Refresh token is not valid.")
        call.respond(TokenBody(tokens.accessToken, tokens.refreshToken, tokens.expiresInSeconds, userId = account.id, tier = account.tier))
    }
    post("/auth/anonymous") {
        val bytes = call.receiveChannel().toByteArray()
        val headers = call.request.headers
        if (!store.signatureValid(headers["X-Tangle-Timestamp"], headers["X-Tangle-Signature"], "POST", "/auth/anonymous", bytes)) {
            return@post fail(HttpStatusCode.Unauthorized, "invalid_signature")
        }
        val body = runCatching { backendJson.decodeFromString(AnonymousBody.serializer(), bytes.decodeToString()) }.getOrNull()
            ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        val account = store.anonymousFor(body.deviceFingerprint.installationId)
        val tokens = store.issueTokens(account)
        call.respond(TokenBody(tokens.accessToken, tokens.refreshToken, tokens.expiresInSeconds, userId = account.id, tier = account.tier))
    }
    get("/auth/confirmation-status") {
        val email = call.request.queryParameters["email"].orEmpty()
        call.respond(ConfirmedBody(store.findByEmail(email) != null))
    }
    post("/auth/resend-confirmation") {
        runCatching { call.receive<EmailBody>() }.getOrNull() ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        call.respond(MessageBody("This account is already confirmed."))
    }
    post("/auth/forgot-password") {
        runCatching { call.receive<EmailBody>() }.getOrNull() ?: return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        // Sends nothing: the stand-in has no mail; the answer doesn't tell whether the address exists.
        call.respond(MessageBody("If an account exists for this address, a reset link has been sent."))
    }
    get("/user/me") {
        val account = store.accountFor(call) ?: return@get fail(HttpStatusCode.Unauthorized, "unauthorized")
        call.respond(MeBody(account.id, account.email, account.displayName, account.tier, account.username, !account.usernameChanged))
    }
    put("/user/me/username") {
        val account = store.accountFor(call) ?: return@put fail(HttpStatusCode.Unauthorized, "unauthorized")
        val name = runCatching { call.receive<UsernameBody>() }.getOrNull()?.username?.trim()?.removePrefix("@")
        if (name == null || !USERNAME.matches(name)) return@put fail(HttpStatusCode.BadRequest, "invalid_username")
        if (account.usernameChanged) return@put fail(HttpStatusCode.Conflict, "username_already_changed")
        synchronized(store) {
            if (store.accounts.values.any { it !== account && it.username.equals(name, ignoreCase = true) }) null
            else { account.username = name; account.usernameChanged = true; name }
        } ?: return@put fail(HttpStatusCode.Conflict, "username_taken")
        call.respond(UsernameBody(name))
    }
    eventStream(store, "/account/stream", "account")
    eventStream(store, "/billing/stream", "billing")
}

/** An account's event socket; `?device=` announces a play-on device and relays `play_on` messages between devices. */
private fun Route.eventStream(store: BackendStore, path: String, kind: String) {
    accountSocket(store, path, kind) { session ->
        if (session.device != null) publishDevices(store, session.account)
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                relay(store, session, frame.readText())
            }
        } finally {
            if (session.device != null) {
                store.streams -= session
                publishDevices(store, session.account)
            }
        }
    }
}

/**
 * Sent under one lock, and only to the sockets the list was computed from, so every list a device gets names
 * itself and the one it gets last is the latest.
 */
private fun publishDevices(store: BackendStore, account: Account) = synchronized(account) {
    val sessions = store.streams.filter { it.account.id == account.id }
    val devices = sessions.mapNotNull { it.device }.distinctBy { it.deviceId }.map { PlayOnDevice(it.deviceId, it.name, it.platform) }
    val text = backendJson.encodeToString(PlayOnDevices.serializer(), PlayOnDevices(devices = devices))
    sessions.filter { it.kind == "account" }.forEach { runCatching { it.socket.outgoing.trySend(Frame.Text(text)) } }
}

private fun relay(store: BackendStore, from: StreamSession, text: String) {
    val message = runCatching { backendJson.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
    if (message["type"]?.jsonPrimitive?.content != "play_on") return
    val target = message["to"]?.jsonPrimitive?.content ?: return
    val sender = from.device?.deviceId ?: return
    val forwarded: JsonElement = JsonObject(message - "to" + ("from" to JsonPrimitive(sender)))
    store.streams.filter { it.account.id == from.account.id && it.device?.deviceId == target }.forEach {
        runCatching { it.socket.outgoing.trySend(Frame.Text(forwarded.toString())) }
    }
}
