// Stand-in for the product's backend ("Tangle"), which can't be had: collection sync over what devices pushed, with digests of it.
package com.velnoro.stubs.backend

import com.velnoro.data.sync.SyncPayloadNormalizer
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kotlinx.serialization.Serializable
import java.security.MessageDigest

@Serializable internal data class EntityKey(val entityType: String, val entityKey: String)
@Serializable internal data class FetchBody(val ids: List<EntityKey> = emptyList())
@Serializable internal data class Mutation(val entityType: String, val entityKey: String, val payloadJson: String, val deleted: Boolean = false, val updatedAtMs: Long)
@Serializable internal data class PushBody(val deviceId: String, val deviceName: String? = null, val mutations: List<Mutation>)
@Serializable internal data class AcceptedStamp(val entityType: String, val entityKey: String, val updatedAtMs: Long)
@Serializable internal data class PushResult(val highestServerSeq: Long, val accepted: List<AcceptedStamp>)

@Serializable
internal data class EntityRecordBody(
    val entityType: String,
    val entityKey: String,
    val payloadJson: String,
    val deleted: Boolean,
    val updatedAtMs: Long,
    val writerDeviceId: String,
    val serverSeq: Long,
)

@Serializable internal data class EntitiesBody(val entities: List<EntityRecordBody>)
@Serializable internal data class PullBody(val entities: List<EntityRecordBody>, val nextSince: Long, val hasMore: Boolean)
@Serializable internal data class SnapshotBody(val entities: List<EntityRecordBody>, val afterType: String? = null, val afterKey: String? = null, val hasMore: Boolean, val highestServerSeq: Long)
@Serializable internal data class StatusBody(val highestServerSeq: Long, val deviceCount: Int, val pendingCount: Long? = null)
@Serializable internal data class DigestBody(val counts: Map<String, Long>, val highestServerSeq: Long)
@Serializable internal data class DigestValue(val count: Long, val h1: Long, val h2: Long)
@Serializable
internal data class CoverageBody(
    val counts: Map<String, Long>,
    val highestServerSeq: Long,
    val sourceCounts: Map<String, Map<String, Long>> = emptyMap(),
    val liveRecordCount: Long,
    val typeDigests: Map<String, DigestValue>? = null,
)
@Serializable internal data class KeysBody(val keys: List<String>, val hasMore: Boolean)
@Serializable internal data class NodeRef(val scope: String, val entityType: String, val bucket: Int? = null)
@Serializable internal data class TreeRequestBody(val level: String, val entityTypes: List<String> = emptyList(), val nodes: List<NodeRef> = emptyList())
@Serializable internal data class TreeNode(val scope: String, val entityType: String, val bucket: Int = -1, val count: Long, val h1: Long, val h2: Long)
@Serializable internal data class TreeLeaf(val entityType: String, val entityKey: String, val h1: Long, val h2: Long)
@Serializable internal data class TreeBody(val highestServerSeq: Long, val nodes: List<TreeNode> = emptyList(), val leaves: List<TreeLeaf> = emptyList())
@Serializable internal data class SyncHint(val type: String = "hint", val highestServerSeq: Long)

/** One stored row; [scope], [bucket], [h1], [h2] are its place and hash in the digest tree. */
class CollectionRecord(
    val entityType: String,
    val entityKey: String,
    val payloadJson: String,
    val deleted: Boolean,
    val updatedAtMs: Long,
    val writerDeviceId: String,
    val serverSeq: Long,
) {
    val scope: String = CollectionDigest.scopeOf(entityType, entityKey)
    val bucket: Int = CollectionDigest.bucketOf(entityType, entityKey)
    private val leaf: LongArray = CollectionDigest.leafOf(entityType, entityKey, payloadJson)
    val h1: Long get() = leaf[0]
    val h2: Long get() = leaf[1]
}

/** One account's collection: the latest row of every entity, ordered by type then key. */
class CollectionData {
    val records = sortedMapOf<Pair<String, String>, CollectionRecord>(compareBy<Pair<String, String>> { it.first }.thenBy { it.second })
    var highestServerSeq = 0L
    val devices = mutableSetOf<String>()

    /** Last writer wins by `updatedAtMs`; a tie goes to the later push. Returns whether it was stored. */
    internal fun apply(mutation: Mutation, deviceId: String): Boolean {
        val id = mutation.entityType to mutation.entityKey
        val existing = records[id]
        if (existing != null && existing.updatedAtMs > mutation.updatedAtMs) return false
        records[id] = CollectionRecord(mutation.entityType, mutation.entityKey, mutation.payloadJson, mutation.deleted, mutation.updatedAtMs, deviceId, ++highestServerSeq)
        return true
    }

    val live: List<CollectionRecord> get() = records.values.filter { !it.deleted }
}

/** The digest tree the clients compare with their own (scope, 256 buckets, additive leaf hashes). */
object CollectionDigest {
    fun bucketOf(entityType: String, entityKey: String): Int =
        sha256("tangle.collection.bucket.v1\u0000$entityType\u0000$entityKey")[0].toInt() and 0xFF

    fun leafOf(entityType: String, entityKey: String, payloadJson: String): LongArray {
        val normalized = SyncPayloadNormalizer.normalizePayload(entityType, payloadJson)
        val digest = sha256("tangle.collection.leaf.v1\u0000$entityType\u0000$entityKey\u0000$normalized")
        return longArrayOf(uint32(digest, 0), uint32(digest, 4))
    }

    /** "list:<tag>" for list rows, "src:<instance>" for source rows, "lib" for the rest or an unreadable key. */
    fun scopeOf(entityType: String, entityKey: String): String = runCatching {
        when (entityType) {
            "snapshot", "tag" -> { parts(entityKey, 3); "list:$entityKey" }
            "tag_membership" -> "list:${parts(entityKey, 2)[1]}"
            "playlist_position" -> parts(entityKey, 3).let { require(it[2].toLong() >= 0); "list:${it[1]}" }
            "source_instance" -> "src:$entityKey"
            "source_track", "source_default_tag" -> "src:${parts(entityKey, 2)[0]}"
            "visibility_override" -> "src:${parts(entityKey, 4)[2]}"
            "library_folder" -> "src:${parts(entityKey, 3)[1]}"
            else -> "lib"
        }
    }.getOrDefault("lib")

    internal fun sum(records: Collection<CollectionRecord>): DigestValue =
        DigestValue(records.size.toLong(), records.sumOf { it.h1 }, records.sumOf { it.h2 })

    /** Splits a '|'-joined key whose parts escape '|' and '\' with '\'. */
    private fun parts(key: String, count: Int): List<String> {
        val out = mutableListOf<String>()
        val current = StringBuilder()
        var escape = false
        for (c in key) {
            when {
                escape -> { current.append(c); escape = false }
                c == '\\' -> escape = true
                c == '|' -> { out += current.toString(); current.setLength(0) }
                else -> current.append(c)
            }
        }
        require(!escape)
        out += current.toString()
        require(out.size == count && out.none { it.isBlank() })
        return out
    }

    private fun sha256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray())

    private fun uint32(b: ByteArray, o: Int): Long =
        ((b[o].toLong() and 0xFF) shl 24) or ((b[o + 1].toLong() and 0xFF) shl 16) or ((b[o + 2].toLong() and 0xFF) shl 8) or (b[o + 3].toLong() and 0xFF)
}

private fun CollectionRecord.body() = EntityRecordBody(entityType, entityKey, payloadJson, deleted, updatedAtMs, writerDeviceId, serverSeq)

/** Runs [block] on the caller's collection; collection sync is for supporters, others get `upgrade_required`. */
private suspend fun RoutingContext.withCollection(store: BackendStore, block: suspend (CollectionData, Account) -> Unit) {
    val account = store.accountFor(call) ?: return fail(HttpStatusCode.Unauthorized, "unauthorized")
    if (!account.paid) return fail(HttpStatusCode.Forbidden, "upgrade_required", "Collection sync needs a supporter membership.")
    block(store.collections.computeIfAbsent(account.id) { CollectionData() }, account)
}

internal fun Route.collectionRoutes(store: BackendStore) {
    val q = { ctx: RoutingContext, name: String -> ctx.call.request.queryParameters[name] }
    post("/api/collection/push") {
        withCollection(store) { data, account ->
            val body = runCatching { call.receive<PushBody>() }.getOrNull()
                ?: return@withCollection fail(HttpStatusCode.BadRequest, "invalid_request")
            val result = synchronized(data) {
                data.devices += body.deviceId
                val accepted = body.mutations.filter { data.apply(it, body.deviceId) }
                PushResult(data.highestServerSeq, accepted.map { AcceptedStamp(it.entityType, it.entityKey, it.updatedAtMs) })
            }
            if (result.accepted.isNotEmpty()) {
                store.broadcast(account.id, backendJson.encodeToString(SyncHint.serializer(), SyncHint(highestServerSeq = result.highestServerSeq)), kind = "collection")
            }
            call.respond(result)
        }
    }
    get("/api/collection/pull") {
        withCollection(store) { data, _ ->
            val since = q(this, "client_revision")?.toLongOrNull() ?: 0L
            val limit = (q(this, "limit")?.toIntOrNull() ?: 500).coerceIn(1, 5000)
            val body = synchronized(data) {
                val newer = data.records.values.filter { it.serverSeq > since }.sortedBy { it.serverSeq }
                val page = newer.take(limit)
                PullBody(page.map { it.body() }, page.lastOrNull()?.serverSeq ?: since, newer.size > limit)
            }
            call.respond(body)
        }
    }
    get("/api/collection/snapshot") {
        withCollection(store) { data, _ ->
            val since = q(this, "client_revision")?.toLongOrNull() ?: 0L
            val limit = (q(this, "limit")?.toIntOrNull() ?: 500).coerceIn(1, 5000)
            val afterType = q(this, "after_type")
            val afterKey = q(this, "after_key").orEmpty()
            val body = synchronized(data) {
                val rows = data.records.entries
                    .filter { (id, _) -> afterType == null || id.first > afterType || (id.first == afterType && id.second > afterKey) }
                    .map { it.value }
                    // From the start only live rows; after a revision, every row changed since, tombstones included.
                    .filter { if (since == 0L) !it.deleted else it.serverSeq > since }
                val page = rows.take(limit)
                val last = page.lastOrNull()
                SnapshotBody(page.map { it.body() }, last?.entityType, last?.entityKey, rows.size > limit, data.highestServerSeq)
            }
            call.respond(body)
        }
    }
    get("/api/collection/status") {
        withCollection(store) { data, _ ->
            val since = q(this, "client_revision")?.toLongOrNull()
            val body = synchronized(data) {
                StatusBody(data.highestServerSeq, data.devices.size, since?.let { s -> data.records.values.count { it.serverSeq > s }.toLong() })
            }
            call.respond(body)
        }
    }
    get("/api/collection/digest") {
        withCollection(store) { data, _ ->
            call.respond(synchronized(data) { DigestBody(data.live.groupingBy { it.entityType }.eachCount().mapValues { it.value.toLong() }, data.highestServerSeq) })
        }
    }
    get("/api/collection/coverage") {
        withCollection(store) { data, _ ->
            val detailed = q(this, "filtered")?.toBooleanStrictOrNull() ?: false
            val body = synchronized(data) {
                val live = data.live
                val byType = live.groupBy { it.entityType }
                CoverageBody(
                    counts = byType.mapValues { it.value.size.toLong() },
                    highestServerSeq = data.highestServerSeq,
                    sourceCounts = if (detailed) {
                        byType.mapValues { (_, rows) -> rows.filter { it.scope.startsWith("src:") }.groupingBy { it.scope }.eachCount().mapValues { it.value.toLong() } }
                            .filterValues { it.isNotEmpty() }
                    } else emptyMap(),
                    liveRecordCount = live.size.toLong(),
                    typeDigests = if (detailed) byType.mapValues { CollectionDigest.sum(it.value) } else null,
                )
            }
            call.respond(body)
        }
    }
    get("/api/collection/keys") {
        withCollection(store) { data, _ ->
            val type = q(this, "entity_type") ?: return@withCollection fail(HttpStatusCode.BadRequest, "invalid_request")
            val after = q(this, "after_key").orEmpty()
            val limit = (q(this, "limit")?.toIntOrNull() ?: 1000).coerceIn(1, 10000)
            val keys = synchronized(data) { data.live.filter { it.entityType == type && it.entityKey > after }.map { it.entityKey } }
            call.respond(KeysBody(keys.take(limit), keys.size > limit))
        }
    }
    post("/api/collection/fetch") {
        withCollection(store) { data, _ ->
            val body = runCatching { call.receive<FetchBody>() }.getOrNull()
                ?: return@withCollection fail(HttpStatusCode.BadRequest, "invalid_request")
            call.respond(synchronized(data) { EntitiesBody(body.ids.mapNotNull { data.records[it.entityType to it.entityKey]?.body() }) })
        }
    }
    post("/api/collection/tree") {
        withCollection(store) { data, _ ->
            val body = runCatching { call.receive<TreeRequestBody>() }.getOrNull()
                ?: return@withCollection fail(HttpStatusCode.BadRequest, "invalid_request")
            call.respond(synchronized(data) { tree(data, body) } ?: return@withCollection fail(HttpStatusCode.BadRequest, "invalid_level"))
        }
    }
    // Hints that the collection moved on; the clients then pull.
    accountSocket(store, "/collection-sync/stream", "collection") {
        for (frame in incoming) Unit
    }
}

/** One level of the digest tree: scope nodes, bucket nodes of the given nodes, or their leaves. */
private fun tree(data: CollectionData, request: TreeRequestBody): TreeBody? {
    val live = data.live
    return when (request.level) {
        "scopes" -> {
            val wanted = request.entityTypes.toSet()
            val nodes = live.filter { it.entityType in wanted || it.scope in wanted }
                .groupBy { it.scope to it.entityType }
                .map { (id, rows) -> CollectionDigest.sum(rows).let { TreeNode(id.first, id.second, -1, it.count, it.h1, it.h2) } }
            TreeBody(data.highestServerSeq, nodes = nodes)
        }
        "buckets" -> {
            val nodes = request.nodes.flatMap { ref ->
                live.filter { it.scope == ref.scope && it.entityType == ref.entityType }.groupBy { it.bucket }
                    .map { (bucket, rows) -> CollectionDigest.sum(rows).let { TreeNode(ref.scope, ref.entityType, bucket, it.count, it.h1, it.h2) } }
            }
            TreeBody(data.highestServerSeq, nodes = nodes)
        }
        "leaves" -> {
            val leaves = request.nodes.flatMap { ref ->
                live.filter { it.scope == ref.scope && it.entityType == ref.entityType && (ref.bucket == null || it.bucket == ref.bucket) }
                    .map { TreeLeaf(it.entityType, it.entityKey, it.h1, it.h2) }
            }
            TreeBody(data.highestServerSeq, leaves = leaves.take(MAX_LEAVES))
        }
        else -> null
    }
}

/** The clients treat a leaf answer of this size as cut short. */
private const val MAX_LEAVES = 20000
