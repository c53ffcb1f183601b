// Stand-in for the product's backend ("Tangle"), which can't be had: accounts, tokens and event streams in memory.
package com.velnoro.stubs.backend

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** One account; anonymous ones are created for a device by `/auth/anonymous`. */
class Account(
    val id: String,
    val email: String?,
    val password: String?,
    val anonymous: Boolean,
) {
    @Volatile var displayName: String? = null
    @Volatile var username: String? = null
    @Volatile var usernameChanged: Boolean = false
    @Volatile var paid: Boolean = false

    /** ANONYMOUS, FREE or PAID, as the clients' UserTier names it. */
    val tier: String get() = when {
        anonymous -> "ANONYMOUS"
        paid -> "PAID"
        else -> "FREE"
    }
}

/** A socket of one account's event stream; [device] is set when the client named its device. */
class StreamSession(val account: Account, val kind: String, val socket: WebSocketSession, val device: DeviceInfo?)

data class DeviceInfo(val deviceId: String, val name: String?, val platform: String)

/** The stand-in's whole state; every area keeps its data here, keyed by account id. */
class BackendStore(
    /**
     * The HMAC secrets a signature may be made with: the key the code's settings give the LOCAL environment, and
     * P3_HMAC_SECRET when set (the key the other environments read).
     */
    val hmacSecrets: List<String> = listOfNotNull(LOCAL_HMAC_SECRET, System.getenv("P3_HMAC_SECRET")).distinct(),
    val accessTokenSeconds: Long = 3600,
) {
    private val random = SecureRandom()
    val accounts = ConcurrentHashMap<String, Account>()
    private val accountsByEmail = ConcurrentHashMap<String, Account>()
    private val anonymousByDevice = ConcurrentHashMap<String, Account>()
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    val streams: MutableSet<StreamSession> = ConcurrentHashMap.newKeySet()

    val collections = ConcurrentHashMap<String, CollectionData>()
    val sharedPlaylists = SharedPlaylistData()
    val inbox = ConcurrentHashMap<String, InboxData>()
    val captures = ConcurrentHashMap<String, CaptureData>()
    val keychains = ConcurrentHashMap<String, KeychainData>()
    val matchCache = MatchCacheData()
    /** Backed-up artwork by sha256: its bytes and content type. */
    val artwork = ConcurrentHashMap<String, Pair<ByteArray, String>>()
    val flags = ConcurrentHashMap<String, Boolean>()
    /** Checkout sessions opened by accounts; none is ever paid. */
    val checkouts = ConcurrentHashMap<String, String>()
    val waitlist: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun newToken(): String {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun newId(): String = UUID.randomUUID().toString()

    fun register(email: String, password: String): Account? {
        val key = email.trim().lowercase()
        val account = Account(newId(), email.trim(), password, anonymous = false)
        return if (accountsByEmail.putIfAbsent(key, account) == null) {
            accounts[account.id] = account
            account
        } else {
            null
        }
    }

    /** The sign-in stand-in: the password stored at register is accepted. */
    fun login(email: String, password: String): Account? =
        accountsByEmail[email.trim().lowercase()]?.takeIf { it.password == password }

    fun findByEmail(email: String): Account? = accountsByEmail[email.trim().lowercase()]

    fun anonymousFor(deviceId: String): Account =
        anonymousByDevice.computeIfAbsent(deviceId) { Account(newId(), null, null, anonymous = true).also { accounts[it.id] = it } }

    data class Tokens(val accessToken: String, val refreshToken: String, val expiresInSeconds: Long)

    /** The access token is JWT-shaped: its payload names the account and carries the `tier` claim the clients read. */
    fun issueTokens(account: Account): Tokens {
        val expiresAt = System.currentTimeMillis() + accessTokenSeconds * 1000
        val claims = """{"sub":"${account.id}","tier":"${account.tier}","exp":${expiresAt / 1000}}"""
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val access = listOf("""{"alg":"none","typ":"JWT"}""", claims).joinToString(".") { encoder.encodeToString(it.toByteArray()) } + "." + newToken()
        val refresh = newToken()
        accessTokens[access] = account.id to expiresAt
        refreshTokens[refresh] = account.id
        return Tokens(access, refresh, accessTokenSeconds)
    }

    /** Trades a refresh token for new tokens; the old refresh token is used up. */
    fun refresh(refreshToken: String): Pair<Account, Tokens>? {
        val accountId = refreshTokens.remove(refreshToken) ?: return null
        val account = accounts[accountId] ?: return null
        return account to issueTokens(account)
    }

    fun accountForToken(token: String?): Account? {
        val (accountId, expiresAt) = accessTokens[token ?: return null] ?: return null
        if (System.currentTimeMillis() >= expiresAt) {
            accessTokens.remove(token)
            return null
        }
        return accounts[accountId]
    }

    fun accountFor(call: ApplicationCall): Account? =
        accountForToken(bearer(call.request.headers[HttpHeaders.Authorization]))

    /** Only a test calls this: the stand-in's billing never pays. */
    fun setPaid(accountId: String, paid: Boolean = true) {
        val account = accounts[accountId] ?: return
        account.paid = paid
        broadcast(accountId, backendJson.encodeToString(EntitlementChanged.serializer(), EntitlementChanged(tier = account.tier)))
    }

    /** Sends a text frame to every open stream of the account (optionally of one [kind] only). */
    fun broadcast(accountId: String, text: String, kind: String? = null) {
        streams.filter { it.account.id == accountId && (kind == null || it.kind == kind) }.forEach { session ->
            runCatching { session.socket.outgoing.trySend(Frame.Text(text)) }
        }
    }

    /** Checks an `X-Tangle-Signature` over "timestamp\nMETHOD\npath\nsha256(body)", as the clients' RequestSigner makes it. */
    fun signatureValid(timestamp: String?, signature: String?, method: String, path: String, body: ByteArray): Boolean {
        val seconds = timestamp?.toLongOrNull() ?: return false
        if (signature == null) return false
        if (kotlin.math.abs(System.currentTimeMillis() / 1000 - seconds) > SIGNATURE_WINDOW_SECONDS) return false
        val bodyHash = hex(MessageDigest.getInstance("SHA-256").digest(body))
        val signed = "$seconds\n$method\n$path\n$bodyHash".toByteArray(Charsets.UTF_8)
        return hmacSecrets.any { secret ->
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            MessageDigest.isEqual(hex(mac.doFinal(signed)).toByteArray(), signature.lowercase().toByteArray())
        }
    }

    companion object {
        /** The key the code's DEBUG settings give the LOCAL environment. */
        const val LOCAL_HMAC_SECRET = "dev-hmac-secret"
        private const val SIGNATURE_WINDOW_SECONDS = 300L

        fun bearer(header: String?): String? =
            header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()?.takeIf { it.isNotEmpty() }

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
    }
}

/**
 * A socket for signed-in callers: a missing or stale token is refused with 401 before the upgrade, so the
 * clients' "but was 401" check refreshes their token. The socket counts as one of the account's [kind] streams.
 */
internal fun Route.accountSocket(store: BackendStore, path: String, kind: String, handler: suspend DefaultWebSocketServerSession.(StreamSession) -> Unit) {
    route(path) {
        install(createRouteScopedPlugin("SignedInSocket") {
            onCall { call -> if (store.accountFor(call) == null) call.respond(HttpStatusCode.Unauthorized, ErrorBody("unauthorized")) }
        })
        webSocket {
            val account = store.accountFor(call) ?: return@webSocket
            val query = call.request.queryParameters
            val session = StreamSession(account, kind, this, query["device"]?.let { DeviceInfo(it, query["name"], query["platform"] ?: "unknown") })
            store.streams += session
            try {
                handler(session)
            } finally {
                store.streams -= session
            }
        }
    }
}
