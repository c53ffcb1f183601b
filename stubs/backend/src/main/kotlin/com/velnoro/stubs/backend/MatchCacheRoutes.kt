// Stand-in for the product's backend ("Tangle"), which can't be had: the shared match cache linking one track across platforms.
package com.velnoro.stubs.backend

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.toByteArray
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class TrackMetadataBody(
    val title: String? = null,
    val artists: List<String> = emptyList(),
    val album: String? = null,
    val albumCoverUrl: String? = null,
    val durationSeconds: Long? = null,
    val bpm: Float? = null,
    val key: String? = null,
    val genres: List<String> = emptyList(),
    val releaseDate: String? = null,
    val recordLabel: String? = null,
)
@Serializable internal data class TrackId(val sourceType: String, val sourceTrackId: String)
@Serializable internal data class CachedMatchBody(val targetType: String, val targetTrackId: String, val trackMetadata: TrackMetadataBody? = null)
@Serializable internal data class LookupBody(val sourceType: String, val sourceTrackId: String, val tangleId: String? = null, val matches: List<CachedMatchBody>)
@Serializable internal data class MergeBody(val tracks: List<TrackId>, val mergeOrigin: String, val trackMetadata: TrackMetadataBody? = null)
@Serializable internal data class MergeBatchBody(val merges: List<MergeBody>)
@Serializable internal data class MergeResultBody(val tangleId: String, val linkedCount: Int)
@Serializable internal data class MergeBatchResultBody(val results: List<MergeResultBody>)
@Serializable
internal data class AttemptBody(
    val sourceType: String? = null,
    val sourceTrackId: String? = null,
    val platform: String,
    val rawQuery: String,
    val outcome: String,
    val targetType: String? = null,
    val targetTrackId: String? = null,
    val trackMetadata: TrackMetadataBody? = null,
)
@Serializable internal data class AttemptResultBody(val attemptId: String, val tangleId: String? = null)
@Serializable internal data class EnrichmentBody(val sourceType: String? = null, val sourceTrackId: String? = null)
@Serializable internal data class EnrichmentResultBody(val tangleId: String? = null, val bpm: Float? = null, val key: String? = null)
@Serializable internal data class MetadataObservationsBody(val observations: List<JsonElement>)
@Serializable internal data class StoredBody(val stored: Int)
@Serializable internal data class SubjectBody(val scope: String, val sourceType: String, val sourceTrackId: String? = null)
@Serializable internal data class AssertionBody(val left: SubjectBody, val right: SubjectBody, val origin: String)
@Serializable internal data class EnvelopeBody(val clientObservationId: String, val fingerprintNamespace: String, val kind: String, val matchAssertion: AssertionBody? = null)
@Serializable internal data class ObservationBatchBody(val schemaVersion: Int = 1, val clientInstanceId: String, val observations: List<EnvelopeBody>)
@Serializable internal data class ObservationResultBody(val clientObservationId: String, val acceptance: String, val serverObservationId: String? = null, val errorCode: String? = null)
@Serializable internal data class ObservationBatchResultBody(val results: List<ObservationResultBody>)

/** Tracks linked into groups (one "tangle id" per group), shared by every account; guarded by its own monitor. */
class MatchCacheData {
    private val parent = HashMap<Pair<String, String>, Pair<String, String>>()
    private val groupIds = HashMap<Pair<String, String>, String>()
    internal val metadata = HashMap<Pair<String, String>, TrackMetadataBody>()
    val observationIds = HashSet<String>()
    val attempts = mutableListOf<String>()
    var metadataObservations = 0

    private fun root(t: Pair<String, String>): Pair<String, String> {
        var r = t
        while (parent[r] != null && parent[r] != r) r = parent[r]!!
        return r
    }

    fun link(tracks: List<Pair<String, String>>): String {
        tracks.forEach { parent.putIfAbsent(it, it) }
        val roots = tracks.map(::root).distinct()
        val keep = roots.firstOrNull { groupIds[it] != null } ?: roots.first()
        val id = groupIds.getOrPut(keep) { java.util.UUID.randomUUID().toString() }
        roots.filter { it != keep }.forEach { parent[it] = keep; groupIds.remove(it) }
        return id
    }

    fun groupOf(t: Pair<String, String>): Pair<String, List<Pair<String, String>>>? {
        if (parent[t] == null) return null
        val r = root(t)
        return groupIds.getValue(r) to parent.keys.filter { root(it) == r }
    }
}

/** The match cache also answers without a sign-in; a token, when sent, must be valid; a signature, when sent, too. */
private suspend fun RoutingContext.callerAllowed(store: BackendStore, body: ByteArray? = null): Boolean {
    val header = call.request.headers["Authorization"]
    if (header != null && store.accountFor(call) == null) {
        fail(HttpStatusCode.Unauthorized, "unauthorized")
        return false
    }
    val signature = call.request.headers["X-Tangle-Signature"]
    if (signature != null && body != null &&
        !store.signatureValid(call.request.headers["X-Tangle-Timestamp"], signature, "POST", call.request.local.uri.substringBefore('?'), body)
    ) {
        fail(HttpStatusCode.Unauthorized, "invalid_signature")
        return false
    }
    return true
}

internal fun Route.matchCacheRoutes(store: BackendStore) {
    val cache = store.matchCache
    /** Reads the body once, checks the caller, then decodes. */
    suspend fun <T> RoutingContext.receiveChecked(serializer: KSerializer<T>): T? {
        val bytes = call.receiveChannel().toByteArray()
        if (!callerAllowed(store, bytes)) return null
        return runCatching { backendJson.decodeFromString(serializer, bytes.decodeToString()) }.getOrNull()
            ?: null.also { fail(HttpStatusCode.BadRequest, "invalid_request") }
    }
    get("/api/v1/match-links") {
        if (!callerAllowed(store)) return@get
        val q = call.request.queryParameters
        val type = q["sourceType"] ?: return@get fail(HttpStatusCode.BadRequest, "invalid_request")
        val id = q["sourceId"] ?: return@get fail(HttpStatusCode.BadRequest, "invalid_request")
        val targets = q["targetTypes"].orEmpty().split(',').filter { it.isNotBlank() }.toSet()
        val body = synchronized(cache) {
            val group = cache.groupOf(type to id)
            LookupBody(type, id, group?.first, group?.second.orEmpty()
                .filter { it != type to id && (targets.isEmpty() || it.first in targets) }
                .map { CachedMatchBody(it.first, it.second, cache.metadata[it]) })
        }
        call.respond(body)
    }
    post("/api/v1/track-merges") {
        val merge = receiveChecked(MergeBody.serializer()) ?: return@post
        if (merge.tracks.size < 2) return@post fail(HttpStatusCode.BadRequest, "too_few_tracks")
        call.respond(synchronized(cache) { merge(cache, merge) })
    }
    post("/api/v1/track-merges/batch") {
        val batch = receiveChecked(MergeBatchBody.serializer()) ?: return@post
        call.respond(MergeBatchResultBody(synchronized(cache) { batch.merges.filter { it.tracks.size >= 2 }.map { merge(cache, it) } }))
    }
    post("/api/v1/search-attempts") {
        val attempt = receiveChecked(AttemptBody.serializer()) ?: return@post
        val result = synchronized(cache) {
            val attemptId = store.newId()
            cache.attempts += attemptId
            val source = attempt.sourceType?.let { t -> attempt.sourceTrackId?.let { t to it } }
            val target = attempt.targetType?.let { t -> attempt.targetTrackId?.let { t to it } }
            val tangleId = if (attempt.outcome == "SEARCH_MATCH" && source != null && target != null) {
                attempt.trackMetadata?.let { cache.metadata[target] = it }
                cache.link(listOf(source, target))
            } else {
                source?.let { cache.groupOf(it)?.first }
            }
            AttemptResultBody(attemptId, tangleId)
        }
        call.respond(result)
    }
    post("/api/v1/track-enrichment") {
        val request = receiveChecked(EnrichmentBody.serializer()) ?: return@post
        val result = synchronized(cache) {
            val track = request.sourceType?.let { t -> request.sourceTrackId?.let { t to it } } ?: return@synchronized EnrichmentResultBody()
            val (tangleId, members) = cache.groupOf(track) ?: return@synchronized EnrichmentResultBody()
            val known = members.mapNotNull { cache.metadata[it] }
            EnrichmentResultBody(tangleId, known.firstNotNullOfOrNull { it.bpm }, known.firstNotNullOfOrNull { it.key })
        }
        call.respond(result)
    }
    post("/api/v1/metadata-observations") {
        val batch = receiveChecked(MetadataObservationsBody.serializer()) ?: return@post
        synchronized(cache) { cache.metadataObservations += batch.observations.size }
        call.respond(StoredBody(batch.observations.size))
    }
    post("/api/v1/observations/batch") {
        val batch = receiveChecked(ObservationBatchBody.serializer()) ?: return@post
        val results = synchronized(cache) {
            batch.observations.map { o ->
                val key = "${batch.clientInstanceId}:${o.clientObservationId}"
                when {
                    !cache.observationIds.add(key) -> ObservationResultBody(o.clientObservationId, "DUPLICATE")
                    o.kind == "MATCH_ASSERTION" -> {
                        val a = o.matchAssertion
                        val left = a?.left?.sourceTrackId?.let { a.left.sourceType to it }
                        val right = a?.right?.sourceTrackId?.let { a.right.sourceType to it }
                        if (left == null || right == null) {
                            cache.observationIds.remove(key)
                            ObservationResultBody(o.clientObservationId, "REJECTED", errorCode = "missing_subject")
                        } else {
                            ObservationResultBody(o.clientObservationId, "ACCEPTED", cache.link(listOf(left, right)))
                        }
                    }
                    else -> ObservationResultBody(o.clientObservationId, "ACCEPTED", store.newId())
                }
            }
        }
        call.respond(ObservationBatchResultBody(results))
    }
}

private fun merge(cache: MatchCacheData, merge: MergeBody): MergeResultBody {
    val tracks = merge.tracks.map { it.sourceType to it.sourceTrackId }
    merge.trackMetadata?.let { meta -> tracks.forEach { cache.metadata.putIfAbsent(it, meta) } }
    val id = cache.link(tracks)
    return MergeResultBody(id, cache.groupOf(tracks.first())!!.second.size)
}
