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
     * Each of these kinds resolves to a source track id in resolveValue, either directly or
     * through a nested source-track key.
     */
    internal val trackScopedKeys = setOf(
        "source_track",
        "tag_membership",
        "playlist_position",
    )

    fun getTrackScopedKeys(): Set<String> = trackScopedKeys

    /**
     * Resolves the id a sync key of the given kind refers to; null if the kind is unknown
     * or the key cannot be parsed.
     */
    fun resolveValue(key: String, rawValue: String): String? = when (key) {
        "source_instance" -> rawValue
        "source_track" -> runCatching { SyncKeys.parseSourceTrackKey(rawValue).sourceTrack }.getOrNull()
        "tag",
        "snapshot" -> runCatching { SyncKeys.parseTagKey(rawValue).tag }.getOrNull()
        "tag_membership" -> runCatching {
            // A membership key embeds a source-track key, so a second parse is needed to yield the
            // track id. A failure in either parse returns null.
            val membership = SyncKeys.parseTagMembershipKey(rawValue)
            SyncKeys.parseSourceTrackKey(membership.sourceTrackKey).sourceTrack
        }.getOrNull()
        "playlist_position" -> runCatching {
            // Same two-step parse as tag_membership: the result is the track id, not the position.
            val position = SyncKeys.parsePlaylistPositionKey(rawValue)
            SyncKeys.parseSourceTrackKey(position.sourceTrackKey).sourceTrack
        }.getOrNull()
        else -> null
    }
}
