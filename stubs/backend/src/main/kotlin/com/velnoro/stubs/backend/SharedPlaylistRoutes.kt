// Stand-in for the product's backend ("Tangle"), which can't be had: shared and collaborative playlists with invites.
package com.velnoro.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.origin
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.ConcurrentHashMap

@Serializable internal data class TrackRef(val source: String, val id: String, val url: String? = null)
@Serializable
internal data class SharedTrackBody(
    val title: String,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    val durationSeconds: Int? = null,
    val isrc: String? = null,
    val coverUrl: String? = null,
    val refs: List<TrackRef> = emptyList(),
)
@Serializable internal data class ItemBody(val id: String, val track: SharedTrackBody, val addedByUserId: String, val addedAtMs: Long)
@Serializable internal data class MemberBody(val userId: String, val name: String? = null, val role: String, val collaborator: Boolean)
@Serializable
internal data class StateBody(
    val id: String,
    val name: String,
    val version: Long,
    val role: String,
    val inviteUrl: String,
    val members: List<MemberBody>,
    val items: List<ItemBody>,
    val removedItemIds: List<String>,
    val kind: String,
    val ownerListRef: String? = null,
    val collaborative: Boolean,
    val canEdit: Boolean,
)
@Serializable
internal data class SummaryBody(
    val id: String, val name: String, val version: Long, val role: String, val ownerName: String? = null,
    val memberCount: Int, val itemCount: Int, val kind: String, val ownerListRef: String? = null,
)
@Serializable internal data class ListBody(val playlists: List<SummaryBody>)
@Serializable internal data class CreateBody(val id: String, val name: String, val kind: String = "PLAYLIST", val ownerListRef: String? = null, val collaborative: Boolean = false)
@Serializable internal data class AddBody(val clientRef: String, val track: SharedTrackBody, val afterItemId: String? = null)
@Serializable internal data class RefUpdateBody(val itemId: String, val refs: List<TrackRef>, val isrc: String? = null)
@Serializable internal data class MoveBody(val itemId: String, val afterItemId: String? = null)
@Serializable
internal data class ChangesBody(
    val adds: List<AddBody> = emptyList(),
    val removeItemIds: List<String> = emptyList(),
    val order: List<String>? = null,
    val refUpdates: List<RefUpdateBody> = emptyList(),
    val moves: List<MoveBody> = emptyList(),
)
@Serializable internal data class ChangesResult(val state: StateBody, val addedItemIds: Map<String, String>, val mergedItemIds: Map<String, String>)
@Serializable internal data class RenameBody(val name: String)
@Serializable internal data class CollaborativeBody(val collaborative: Boolean)
@Serializable
internal data class PreviewBody(
    val playlistId: String, val name: String, val ownerName: String? = null, val memberCount: Int, val itemCount: Int,
    val alreadyMember: Boolean, val kind: String, val collaborative: Boolean,
)
@Serializable internal data class PlaylistChanged(val type: String = "shared_playlist_changed", val playlistId: String, val version: Long)

class SharedPlaylist(val id: String, val ownerId: String, var name: String, val kind: String, val ownerListRef: String?, var collaborative: Boolean, val inviteCode: String) {
    var version = 1L
    /** Member ids in join order; the owner first. */
    val members = linkedSetOf(ownerId)
    internal val items = mutableListOf<ItemBody>()
    val removedItemIds = mutableListOf<String>()
}

class SharedPlaylistData {
    val playlists = ConcurrentHashMap<String, SharedPlaylist>()
    val byInvite = ConcurrentHashMap<String, SharedPlaylist>()
}

private fun BackendStore.nameOf(userId: String): String? = accounts[userId]?.let { it.displayName ?: it.username ?: it.email }

private fun RoutingContext.inviteUrl(code: String): String {
    val origin = call.request.origin
    return "${origin.scheme}://${origin.serverHost}:${origin.serverPort}/join/$code"
}

private fun RoutingContext.state(store: BackendStore, p: SharedPlaylist, userId: String): StateBody {
    val owner = userId == p.ownerId
    return StateBody(
        p.id, p.name, p.version, if (owner) "OWNER" else "MEMBER", inviteUrl(p.inviteCode),
        p.members.map { MemberBody(it, store.nameOf(it), if (it == p.ownerId) "OWNER" else "MEMBER", it == p.ownerId || p.collaborative) },
        p.items.toList(), p.removedItemIds.toList(), p.kind, p.ownerListRef, p.collaborative, owner || p.collaborative,
    )
}

private fun bump(store: BackendStore, p: SharedPlaylist) {
    p.version++
    val text = backendJson.encodeToString(PlaylistChanged.serializer(), PlaylistChanged(playlistId = p.id, version = p.version))
    p.members.forEach { store.broadcast(it, text, kind = "account") }
}

/** Runs [block] on a playlist the caller is a member of. */
private suspend fun RoutingContext.withPlaylist(store: BackendStore, block: suspend (SharedPlaylist, Account) -> Unit) {
    val account = store.accountFor(call) ?: return fail(HttpStatusCode.Unauthorized, "unauthorized")
    val p = store.sharedPlaylists.playlists[call.parameters["id"]]
    if (p == null || account.id !in p.members) return fail(HttpStatusCode.NotFound, "not_found")
    block(p, account)
}

private fun sameTrack(a: SharedTrackBody, b: SharedTrackBody): Boolean =
    (a.isrc != null && a.isrc.equals(b.isrc, ignoreCase = true)) || a.refs.any { r -> b.refs.any { it.source == r.source && it.id == r.id } }

internal fun Route.sharedPlaylistRoutes(store: BackendStore) {
    val data = store.sharedPlaylists
    get("/shared-playlists") {
        val account = store.accountFor(call) ?: return@get fail(HttpStatusCode.Unauthorized, "unauthorized")
        val list = data.playlists.values.filter { account.id in it.members }.map { p ->
            synchronized(p) {
                SummaryBody(p.id, p.name, p.version, if (p.ownerId == account.id) "OWNER" else "MEMBER", store.nameOf(p.ownerId), p.members.size, p.items.size, p.kind, p.ownerListRef)
            }
        }
        call.respond(ListBody(list))
    }
    post("/shared-playlists") {
        val account = store.accountFor(call) ?: return@post fail(HttpStatusCode.Unauthorized, "unauthorized")
        // Sharing a list is a supporter feature.
        if (!account.paid) return@post fail(HttpStatusCode.Forbidden, "upgrade_required")
        val body = runCatching { call.receive<CreateBody>() }.getOrNull()
        if (body == null || body.name.isBlank()) return@post fail(HttpStatusCode.BadRequest, "invalid_request")
        val id = body.id.takeIf { it.isNotBlank() && data.playlists[it] == null } ?: store.newId()
        val p = SharedPlaylist(id, account.id, body.name.trim(), body.kind, body.ownerListRef, body.collaborative, store.newToken())
        data.playlists[id] = p
        data.byInvite[p.inviteCode] = p
        call.respond(synchronized(p) { state(store, p, account.id) })
    }
    get("/shared-playlists/{id}") {
        withPlaylist(store) { p, account ->
            val since = call.request.queryParameters["sinceVersion"]?.toLongOrNull()
            val body = synchronized(p) { if (since == p.version) null else state(store, p, account.id) }
            if (body == null) call.respond(HttpStatusCode.NotModified) else call.respond(body)
        }
    }
    post("/shared-playlists/{id}/changes") {
        withPlaylist(store) { p, account ->
            val body = runCatching { call.receive<ChangesBody>() }.getOrNull()
                ?: return@withPlaylist fail(HttpStatusCode.BadRequest, "invalid_request")
            if (account.id != p.ownerId && !p.collaborative) return@withPlaylist fail(HttpStatusCode.Forbidden, "not_collaborative")
            val result = synchronized(p) { applyChanges(store, p, account, body) }
            call.respond(result)
        }
    }
    post("/shared-playlists/{id}/rename") {
        withPlaylist(store) { p, account ->
            val name = runCatching { call.receive<RenameBody>() }.getOrNull()?.name?.trim()
            if (name.isNullOrEmpty()) return@withPlaylist fail(HttpStatusCode.BadRequest, "invalid_request")
            if (account.id != p.ownerId) return@withPlaylist fail(HttpStatusCode.Forbidden, "not_owner")
            call.respond(synchronized(p) { p.name = name; bump(store, p); state(store, p, account.id) })
        }
    }
    post("/shared-playlists/{id}/collaborative") {
        withPlaylist(store) { p, account ->
            val body = runCatching { call.receive<CollaborativeBody>() }.getOrNull()
                ?: return@withPlaylist fail(HttpStatusCode.BadRequest, "invalid_request")
            if (account.id != p.ownerId) return@withPlaylist fail(HttpStatusCode.Forbidden, "not_owner")
            call.respond(synchronized(p) { p.collaborative = body.collaborative; bump(store, p); state(store, p, account.id) })
        }
    }
    post("/shared-playlists/{id}/stop") {
        withPlaylist(store) { p, account ->
            if (account.id != p.ownerId) return@withPlaylist fail(HttpStatusCode.Forbidden, "not_owner")
            data.playlists.remove(p.id)
            data.byInvite.remove(p.inviteCode)
            synchronized(p) { bump(store, p) }
            call.respond(JsonObject(emptyMap()))
        }
    }
    post("/shared-playlists/{id}/leave") {
        withPlaylist(store) { p, account ->
            if (account.id == p.ownerId) return@withPlaylist fail(HttpStatusCode.BadRequest, "owner_cannot_leave")
            synchronized(p) { p.members.remove(account.id); bump(store, p) }
            call.respond(JsonObject(emptyMap()))
        }
    }
    get("/shared-playlists/invites/{code}") {
        val account = store.accountFor(call) ?: return@get fail(HttpStatusCode.Unauthorized, "unauthorized")
        val p = data.byInvite[call.parameters["code"]] ?: return@get fail(HttpStatusCode.NotFound, "invite_not_found")
        call.respond(synchronized(p) { PreviewBody(p.id, p.name, store.nameOf(p.ownerId), p.members.size, p.items.size, account.id in p.members, p.kind, p.collaborative) })
    }
    post("/shared-playlists/invites/{code}/join") {
        val account = store.accountFor(call) ?: return@post fail(HttpStatusCode.Unauthorized, "unauthorized")
        if (account.anonymous) return@post fail(HttpStatusCode.Unauthorized, "sign_in_required")
        val p = data.byInvite[call.parameters["code"]] ?: return@post fail(HttpStatusCode.NotFound, "invite_not_found")
        call.respond(synchronized(p) { if (p.members.add(account.id)) bump(store, p); state(store, p, account.id) })
    }
}

private fun RoutingContext.applyChanges(store: BackendStore, p: SharedPlaylist, account: Account, body: ChangesBody): ChangesResult {
    val added = LinkedHashMap<String, String>()
    val merged = LinkedHashMap<String, String>()
    var changed = false
    for (add in body.adds) {
        val existing = p.items.firstOrNull { sameTrack(it.track, add.track) }
        if (existing != null) {
            merged[add.clientRef] = existing.id
            continue
        }
        val item = ItemBody(store.newId(), add.track, account.id, System.currentTimeMillis())
        val at = add.afterItemId?.let { after -> p.items.indexOfFirst { it.id == after } + 1 }?.takeIf { it > 0 } ?: p.items.size
        p.items.add(at, item)
        added[add.clientRef] = item.id
        changed = true
    }
    for (id in body.removeItemIds) {
        if (p.items.removeAll { it.id == id }) { p.removedItemIds += id; changed = true }
    }
    for (update in body.refUpdates) {
        val index = p.items.indexOfFirst { it.id == update.itemId }.takeIf { it >= 0 } ?: continue
        val item = p.items[index]
        val refs = (item.track.refs + update.refs).distinctBy { it.source to it.id }
        p.items[index] = item.copy(track = item.track.copy(refs = refs, isrc = item.track.isrc ?: update.isrc))
        changed = true
    }
    for (move in body.moves) {
        val item = p.items.firstOrNull { it.id == move.itemId } ?: continue
        p.items.remove(item)
        val at = move.afterItemId?.let { after -> p.items.indexOfFirst { it.id == after } + 1 } ?: 0
        p.items.add(at.coerceAtLeast(0), item)
        changed = true
    }
    body.order?.let { order ->
        val rank = order.withIndex().associate { it.value to it.index }
        p.items.sortBy { rank[it.id] ?: Int.MAX_VALUE }
        changed = true
    }
    if (changed) bump(store, p)
    return ChangesResult(state(store, p, account.id), added, merged)
}
