// Stand-in for the product's backend ("Tangle"), which can't be had: flags, artwork backup, match misses, devices and downloads, extension pairing, guest collections.
package com.velnoro.stubs.backend

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.contentType
import io.ktor.server.request.receive
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

@Serializable internal data class FlagsBody(val flags: Map<String, Boolean>, val source: String)
@Serializable internal data class ArtworkItemBody(val sha256: String, val mimeType: String, val sizeBytes: Long)
@Serializable internal data class ArtworkPlanRequestBody(val items: List<ArtworkItemBody>)
@Serializable internal data class ArtworkPlanBody(val sha256: String, val mode: String? = null, val mediaKey: String? = null, val error: String? = null)
@Serializable internal data class ArtworkPlansBody(val plans: List<ArtworkPlanBody>)
@Serializable internal data class ArtworkStoredBody(val sha256: String, val mediaKey: String)
@Serializable internal data class MissReportBody(val clientMissId: String)
@Serializable internal data class MissResolutionBody(val clientMissId: String, val resolvedTrackId: String)
@Serializable internal data class MissPurgeBody(val clientMissIds: List<String>)
@Serializable internal data class CodeOnlyBody(val code: String)
@Serializable internal data class UserCodeBody(val userCode: String)
@Serializable internal data class CapabilitiesBody(val downloads: Boolean = false, val bandcamp: Boolean = false)
@Serializable internal data class DeviceReportBody(val name: String? = null, val platform: String, val capabilities: CapabilitiesBody = CapabilitiesBody())
@Serializable internal data class DeviceBody(val deviceId: String, val name: String? = null, val platform: String? = null, val capabilities: CapabilitiesBody, val lastSeenMs: Long)
@Serializable internal data class DevicesBody(val devices: List<DeviceBody>)
@Serializable internal data class DeviceIndexBody(val tracks: List<String> = emptyList(), val albums: Map<String, List<String>> = emptyMap())
@Serializable internal data class JobsBody(val jobs: List<JsonObject>)
@Serializable internal data class RequestReleaseBody(val type: String, val id: Long, val albumId: Long? = null, val title: String, val artist: String = "")
@Serializable internal data class CreateRequestBody(val deviceId: String, val release: RequestReleaseBody)
@Serializable internal data class DownloadRequestBody(val id: String, val deviceId: String, val release: RequestReleaseBody, val status: String, val error: String? = null)
@Serializable internal data class GuestCollectionBody(val source: String, val username: String, val trackCount: Int)
@Serializable internal data class GuestCollectionsBody(val collections: List<GuestCollectionBody>)

/** Per-account odds and ends: reported match misses, registered devices, pairing codes, claimed guest collections. */
class AccountExtras {
    internal val misses = mutableMapOf<String, JsonElement>()
    internal val resolved = mutableMapOf<String, String>()
    internal val devices = mutableMapOf<String, DeviceBody>()
    internal val handoffCodes = mutableSetOf<String>()
    internal val guestCollections = mutableListOf<GuestCollectionBody>()
    internal val deviceIndexes = mutableMapOf<String, DeviceIndexBody>()
    internal val downloadRequests = mutableMapOf<String, DownloadRequestBody>()
}

private const val EXTENSION_PLATFORM = "browser-extension"

private const val MAX_ARTWORK_BYTES = 20L * 1024 * 1024

internal fun Route.miscRoutes(store: BackendStore) {
    val extras = ConcurrentHashMap<String, AccountExtras>()
    suspend fun RoutingContext.signedIn(block: suspend (AccountExtras, Account) -> Unit) {
        val account = store.accountFor(call) ?: return fail(HttpStatusCode.Unauthorized, "unauthorized")
        block(extras.computeIfAbsent(account.id) { AccountExtras() }, account)
    }
    get("/flags") {
        // A token, when sent, must be valid; without one the install id names the caller.
        if (call.request.headers["Authorization"] != null && store.accountFor(call) == null) return@get fail(HttpStatusCode.Unauthorized, "unauthorized")
        call.respond(FlagsBody(HashMap(store.flags), "server"))
    }
    post("/api/v1/artwork/upload-plan") {
        signedIn { _, _ ->
            val body = runCatching { call.receive<ArtworkPlanRequestBody>() }.getOrNull() ?: return@signedIn fail(HttpStatusCode.BadRequest, "invalid_request")
            // No signed storage URLs here: what isn't held yet goes through the proxy upload.
            call.respond(ArtworkPlansBody(body.items.map { item ->
                val sha = item.sha256.lowercase()
                when {
                    item.sizeBytes > MAX_ARTWORK_BYTES -> ArtworkPlanBody(item.sha256, error = "too_large")
                    store.artwork.containsKey(sha) -> ArtworkPlanBody(item.sha256, "ALREADY_PRESENT", "artwork/$sha")
                    else -> ArtworkPlanBody(item.sha256, "PROXY")
                }
            }))
        }
    }
    post("/api/v1/artwork") {
        signedIn { _, _ ->
            val bytes = call.receiveChannel().toByteArray()
            if (bytes.isEmpty() || bytes.size > MAX_ARTWORK_BYTES) return@signedIn fail(HttpStatusCode.BadRequest, "invalid_artwork")
            val sha = BackendStore.hex(MessageDigest.getInstance("SHA-256").digest(bytes))
            store.artwork[sha] = bytes to (call.request.contentType().takeIf { it != ContentType.Any }?.toString() ?: "application/octet-stream")
            call.respond(ArtworkStoredBody(sha, "artwork/$sha"))
        }
    }
    get("/artwork/{sha}") {
        // Where a media key "artwork/<sha>" points once the media base URL is this server.
        val (bytes, type) = store.artwork[call.parameters["sha"]!!.lowercase()] ?: return@get fail(HttpStatusCode.NotFound, "not_found")
        call.respondBytes(bytes, ContentType.parse(type))
    }
    post("/api/v1/track-match-misses") {
        signedIn { data, _ ->
            val reports = runCatching { call.receive<List<JsonObject>>() }.getOrNull() ?: return@signedIn fail(HttpStatusCode.BadRequest, "invalid_request")
            val ids = reports.map { backendJson.decodeFromJsonElement(MissReportBody.serializer(), it).clientMissId to it }
            synchronized(data) { ids.forEach { (id, report) -> data.misses[id] = report } }
            call.respond(JsonObject(emptyMap()))
        }
    }
    post("/api/v1/track-match-misses/resolve") {
        signedIn { data, _ ->
            val body = runCatching { call.receive<MissResolutionBody>() }.getOrNull() ?: return@signedIn fail(HttpStatusCode.BadRequest, "invalid_request")
            val known = synchronized(data) { data.misses.containsKey(body.clientMissId).also { if (it) data.resolved[body.clientMissId] = body.resolvedTrackId } }
            if (known) call.respond(JsonObject(emptyMap())) else fail(HttpStatusCode.NotFound, "not_found")
        }
    }
    post("/api/v1/track-match-misses/purge") {
        signedIn { data, _ ->
            val body = runCatching { call.receive<MissPurgeBody>() }.getOrNull() ?: return@signedIn fail(HttpStatusCode.BadRequest, "invalid_request")
            synchronized(data) { body.clientMissIds.forEach { data.misses.remove(it); data.resolved.remove(it) } }
            call.respond(JsonObject(emptyMap()))
        }
    }
    get("/me/devices") {
        signedIn { data, _ -> call.respond(DevicesBody(synchronized(data) { data.devices.values.toList() })) }
    }
    put("/me/devices/{id}") {
        signedIn { data, _ ->
            val body = runCatching { call.receive<DeviceReportBody>() }.getOrNull() ?: return@signedIn fail(HttpStatusCode.BadRequest, "invalid_request")
            val id = call.parameters["id"]!!
            val device = DeviceBody(id, body.name, body.platform, body.capabilities, System.currentTimeMillis())
            synchronized(data) { data.devices[id] = device }
            call.respond(device)
        }
    }
    put("/me/devices/{id}/bandcamp-index") {
        signedIn { data, _ ->
            val body = runCatching { call.receive<DeviceIndexBody>() }.getOrNull() ?: return@signedIn fail(HttpStatusCode.BadRequest, "invalid_request")
            val id = call.parameters["id"]!!
            val known = synchronized(data) { data.devices.containsKey(id).also { if (it) data.deviceIndexes[id] = body } }
            if (known) call.respond(JsonObject(emptyMap())) else fail(HttpStatusCode.NotFound, "unknown_device")
        }
    }
    get("/me/downloads") {
        // Jobs are made by the browser extension from a request; no extension talks to the stand-in, so a device has none.
        signedIn { _, _ -> call.respond(JobsBody(emptyList())) }
    }
    post("/me/downloads/{id}/{step}") {
        signedIn { _, _ ->
            if (call.parameters["step"] !in setOf("claim", "progress", "complete")) return@signedIn fail(HttpStatusCode.NotFound, "not_found")
            fail(HttpStatusCode.NotFound, "job_not_found")
        }
    }
    post("/me/download-requests") {
        signedIn { data, _ ->
            val body = runCatching { call.receive<CreateRequestBody>() }.getOrNull() ?: return@signedIn fail(HttpStatusCode.BadRequest, "invalid_request")
            // A request is handed to the account's browser extension, which resolves it into a download.
            val created = synchronized(data) {
                if (data.devices.values.none { it.platform == EXTENSION_PLATFORM }) return@synchronized null
                DownloadRequestBody(store.newId(), body.deviceId, body.release, "requested").also { data.downloadRequests[it.id] = it }
            } ?: return@signedIn fail(HttpStatusCode.Conflict, "extension_unavailable")
            call.respond(created)
        }
    }
    get("/me/download-requests/{id}") {
        signedIn { data, _ ->
            val request = synchronized(data) { data.downloadRequests[call.parameters["id"]] } ?: return@signedIn fail(HttpStatusCode.NotFound, "not_found")
            call.respond(request)
        }
    }
    post("/me/extension-connect") {
        signedIn { data, _ ->
            val code = store.newToken()
            synchronized(data) { data.handoffCodes += code }
            call.respond(CodeOnlyBody(code))
        }
    }
    post("/me/device-code/approve") {
        signedIn { data, _ ->
            val code = runCatching { call.receive<UserCodeBody>() }.getOrNull()?.userCode ?: return@signedIn fail(HttpStatusCode.BadRequest, "invalid_request")
            // Only a code this account handed out can be approved, once.
            val approved = synchronized(data) { data.handoffCodes.remove(code) }
            if (approved) call.respond(JsonObject(emptyMap())) else fail(HttpStatusCode.NotFound, "code_not_found")
        }
    }
    get("/me/guest-collections") {
        signedIn { data, _ -> call.respond(GuestCollectionsBody(synchronized(data) { data.guestCollections.toList() })) }
    }
}
