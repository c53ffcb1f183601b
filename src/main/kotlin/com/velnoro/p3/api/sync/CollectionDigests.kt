/*
 * Derives the digest pieces for a synced entity: a scope string, a bucket from 0 to 255, and a
 * leaf of two 32-bit numbers, all computed from the entity type and key. Leaves and Value totals
 * are combined by plain addition, so a total does not depend on the order in which entries are
 * added. leafOf keeps only its most recent result, so repeating a call with the same arguments
 * skips the SHA-256 work.
 */
package com.velnoro.p3.api.sync

import com.velnoro.p3.logging.Sha256

object CollectionDigests {
    data class Value(val count: Long, val h1: Long, val h2: Long) {
        /**
         * Adds each field separately, so overflow wraps silently in Long. Empty is the identity,
         * so summing any grouping of values gives the same total.
         */
        operator fun plus(other: Value): Value {
            return Value(
                count = count + other.count,
                h1 = h1 + other.h1,
                h2 = h2 + other.h2,
            )
        }

        companion object {
            val Empty = Value(0L, 0L, 0L)
        }
    }

    data class Leaf(val h1: Long, val h2: Long)

    fun sourceKey(value: String): String = "src:$value"
    fun listKey(value: String): String = "list:$value"

    // Maps an entity to the digest scope it belongs to; unknown types and unparseable keys fall back to "lib".
    fun resolveKey(entityType: String, entityKey: String): String {
        return runCatching {
            when (entityType) {
                "snapshot", "tag" -> {
                    SyncKeys.parseTagKey(entityKey)
                    listKey(entityKey)
                }
                "tag_membership" -> listKey(SyncKeys.parseTagMembershipKey(entityKey).tagKey)
                "playlist_position" -> listKey(SyncKeys.parsePlaylistPositionKey(entityKey).tagKey)
                "source_instance" -> sourceKey(entityKey)
                "source_track" -> sourceKey(SyncKeys.parseSourceTrackKey(entityKey).instanceSyncKey)
                "source_default_tag" -> sourceKey(SyncKeys.parseSourceDefaultTagKey(entityKey).instanceSyncKey)
                "visibility_override" -> sourceKey(SyncKeys.parseVisibilityOverrideKey(entityKey).instanceSyncKey)
                "library_folder" -> sourceKey(SyncKeys.parseLibraryFolderKey(entityKey).instanceSyncKey)
                else -> "lib"
            }
        }.getOrDefault("lib")
    }

    fun bucketOf(entityType: String, entityKey: String): Int {
        val digest = Sha256.sha256Text("tangle.collection.bucket.v1\u0000$entityType\u0000$entityKey")
        // The mask turns the signed byte into 0..255; for example byte -1 (0xFF) gives bucket 255.
        return digest[0].toInt() and 0xFF
    }

    // Single-entry cache of the most recently computed leaf.
    @Volatile
    private var leafCache: LeafCache? = null

    fun leafOf(entityType: String, entityKey: String, scope: String?): Leaf {
        // The cache key is also the exact hash input, so a cache hit returns the same leaf a fresh
        // computation would; a null scope hashes like an empty string.
        val cacheKey = "tangle.collection.leaf.v1\u0000$entityType\u0000$entityKey\u0000${scope ?: ""}"
        leafCache?.let { cached ->
            if (cached.cacheKey == cacheKey) return cached.leaf
        }
        val digest = Sha256.sha256Text(cacheKey)
        val leaf = Leaf(
            h1 = readUInt32(digest, 0),
            h2 = readUInt32(digest, 4),
        )
        // The write replaces the previous entry, and @Volatile makes it visible to other threads.
        leafCache = LeafCache(cacheKey, leaf)
        return leaf
    }

    private class LeafCache(val cacheKey: String, val leaf: Leaf)

    /**
     * Reads four bytes big-endian into a non-negative Long; for example 80 00 00 01 gives
     * 2147483649.
     */
    private fun readUInt32(bytes: ByteArray, offset: Int): Long =
        ((bytes[offset].toLong() and 0xFF) shl 24) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 8) or
            (bytes[offset + 3].toLong() and 0xFF)
}
