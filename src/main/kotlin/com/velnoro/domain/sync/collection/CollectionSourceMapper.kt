package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.SyncKeys

/**
 * allowedKeys is not read anywhere in this object. resolveValue also accepts "snapshot", which
 * this set does not list.
 */
object CollectionSourceMapper {
    private val allowedKeys = setOf(
        "source_instance",
        "tag",
        "source_track",
        "tag_membership",
        "playlist_position",
    )

    /**
     * Each of these kinds resolves through a source-track key in resolveValue, either directly or
     * nested in its own key.
     */
    internal val trackScopedKeys = setOf(
        "source_track",
        "tag_membership",
        "playlist_position",
    )

    fun getTrackScopedKeys(): Set<String> = trackScopedKeys

    /**
     * Resolves the source instance sync key a sync key of the given kind belongs to; null if the kind is unknown
     * or the key cannot be parsed.
     */
    fun resolveValue(key: String, rawValue: String): String? = when (key) {
        "source_instance" -> rawValue
        "source_track" -> runCatching { SyncKeys.parseSourceTrackKey(rawValue).instanceSyncKey }.getOrNull()
        "tag",
        "snapshot" -> runCatching { SyncKeys.parseTagKey(rawValue).instanceSyncKey }.getOrNull()
        "tag_membership" -> runCatching {
            // A membership key embeds a source-track key, so a second parse is needed to yield the
            // instance. A failure in either parse returns null.
            val membership = SyncKeys.parseTagMembershipKey(rawValue)
            SyncKeys.parseSourceTrackKey(membership.sourceTrackKey).instanceSyncKey
        }.getOrNull()
        "playlist_position" -> runCatching {
            // Same two-step parse as tag_membership: the result is the instance, not the position.
            val position = SyncKeys.parsePlaylistPositionKey(rawValue)
            SyncKeys.parseSourceTrackKey(position.sourceTrackKey).instanceSyncKey
        }.getOrNull()
        else -> null
    }
}
