package com.velnoro.layout.domain.graph.flowfield

import java.security.MessageDigest
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Hashes that tell whether two snapshots describe the same geometry. */
object FlowFieldSignature {
    /**
     * SHA-256 over the tracks and lists in their given order (ids, kinds and memberships); equal
     * inputs give equal hashes.
     */
    fun geometryHash(tracks: List<FlowFieldSnapshotTrack>, lists: List<FlowFieldSnapshotList>): String =
        sha256Hex(
            Json.encodeToString(ListSerializer(FlowFieldSnapshotTrack.serializer()), tracks) + "\n" +
                Json.encodeToString(ListSerializer(FlowFieldSnapshotList.serializer()), lists),
        )
}

/** Lowercase hex SHA-256 of the UTF-8 bytes of [text]. */
internal fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray())
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
