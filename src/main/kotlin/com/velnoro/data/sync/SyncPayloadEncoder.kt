/*
 * Decides whether a sync change-log entry belongs to one source instance, and turns an entry's
 * aggregate id into a JSON payload string for its entity type. Both paths parse the id with the
 * SyncKeys parser for that type and read fields from the result. Matching reads the source
 * instance key, or for album_source the source type, and compares it with the given syncId.
 * Encoding copies parsed fields into a serializable payload class and fills the fields the key
 * does not carry with fixed defaults. Nothing is cached, so every call parses again.
 */
package com.velnoro.data.sync

import com.velnoro.p3.api.sync.SyncKeys

/**
 * A stateless singleton. Callers use supportedTypes to pick entity types, and the two functions
 * accept a few more type strings than that list holds.
 */
object SyncPayloadEncoder {
    /** Change-log entity types supported for sync. */
    val supportedTypes: List<String> =
        listOf(
            "playlist_position",
            "tag_membership",
            "source_track",
            "tag",
            "snapshot",
            "library_folder",
            "source_default_tag",
            "album_source",
            "source_instance",
        )

    /** Whether the change-log entry identified by [aggregateId] belongs to the source instance [syncId]; parse failures yield false. */
    fun matches(
        changeLogEntityType: String,
        aggregateId: String,
        syncId: String,
    ): Boolean {
        // This shortcut runs before any parsing. A source_instance entry matches only when its id
        // equals syncId exactly, because the when below has no source_instance branch and sends it
        // to else.
        if (aggregateId == syncId && changeLogEntityType == "source_instance") return true
        // Every parse happens inside runCatching, so a malformed aggregateId or syncId gives false
        // instead of throwing.
        return runCatching {
            when (changeLogEntityType) {
                "source_default_tag" -> {
                    val p = SyncKeys.parseSourceDefaultTagKey(aggregateId)
                    p.instanceSyncKey == syncId
                }
                "album_source" -> {
                    // This branch compares source types only, so an album_source entry matches
                    // every instance whose key parses to the same source type, whatever that
                    // instance's own key is.
                    val p = SyncKeys.parseAlbumSourceKey(aggregateId)
                    val inst = SyncKeys.parseSourceInstanceKey(syncId)
                    p.sourceType == inst.sourceType
                }
                "tag_membership" -> {
                    // One side is enough. The entry matches when either the track's instance or
                    // the tag's instance equals syncId, so a membership linking instances A and B
                    // matches both A and B.
                    val p = SyncKeys.parseTagMembershipKey(aggregateId)
                    val src = SyncKeys.parseSourceTrackKey(p.sourceTrackKey)
                    val tag = SyncKeys.parseTagKey(p.tagKey)
                    src.instanceSyncKey == syncId || tag.instanceSyncKey == syncId
                }
                "playlist_position" -> {
                    // This uses the same either-side rule as tag_membership, applied to the track
                    // and tag keys inside the position key.
                    val p = SyncKeys.parsePlaylistPositionKey(aggregateId)
                    val src = SyncKeys.parseSourceTrackKey(p.sourceTrackKey)
                    val tag = SyncKeys.parseTagKey(p.tagKey)
                    src.instanceSyncKey == syncId || tag.instanceSyncKey == syncId
                }
                "tag" -> SyncKeys.parseTagKey(aggregateId).instanceSyncKey == syncId
                "snapshot" -> SyncKeys.parseTagKey(aggregateId).instanceSyncKey == syncId
                "visibility_override" -> SyncKeys.parseVisibilityOverrideKey(aggregateId).instanceSyncKey == syncId
                "library_folder" -> SyncKeys.parseLibraryFolderKey(aggregateId).instanceSyncKey == syncId
                "source_track" -> SyncKeys.parseSourceTrackKey(aggregateId).instanceSyncKey == syncId
                else -> false
            }
        }.getOrDefault(false)
    }

    /**
     * The payload is built only from the key. Fields the key cannot supply get placeholders such
     * as 0L timestamps or names copied from ids. Unlike matches, this function does not catch
     * parse failures here, so an exception from a parser reaches the caller.
     */
    fun encodePayload(
        changeLogEntityType: String,
        aggregateId: String,
        sourceTypeForSourceTrack: String = "",
    ): String {
        val json = JsonConfig.json
        // An entity type with no branch here encodes to the literal "{}".
        return when (changeLogEntityType) {
            "playlist_position" -> {
                val p = SyncKeys.parsePlaylistPositionKey(aggregateId)
                json.encodeToString(
                    PlaylistPositionSyncPayload.serializer(),
                    PlaylistPositionSyncPayload(
                        sourceTrackKey = p.sourceTrackKey,
                        tagKey = p.tagKey,
                        position = p.position.toInt(),
                    ),
                )
            }
            "tag_membership" -> {
                val p = SyncKeys.parseTagMembershipKey(aggregateId)
                json.encodeToString(
                    TagMembershipSyncPayload.serializer(),
                    TagMembershipSyncPayload(
                        sourceTrackKey = p.sourceTrackKey,
                        tagKey = p.tagKey,
                    ),
                )
            }
            "source_track" -> {
                val p = SyncKeys.parseSourceTrackKey(aggregateId)
                // Only the instance lookup is allowed to fail. If it does, sourceType becomes
                // "Unknown", but a failure to parse the track key itself still propagates.
                val stable = runCatching { SyncKeys.parseSourceInstanceKey(p.instanceSyncKey) }.getOrNull()
                // parentTrackSyncId reuses the id at the source, and both timestamps are 0.
                json.encodeToString(
                    SourceTrackSyncPayload.serializer(),
                    SourceTrackSyncPayload(
                        parentTrackSyncId = p.idAtSource,
                        sourceInstanceSyncKey = p.instanceSyncKey,
                        sourceType = stable?.sourceType ?: "Unknown",
                        idAtSource = p.idAtSource,
                        createdAtMs = 0L,
                        updatedAtMs = 0L,
                    ),
                )
            }
            "tag" -> {
                val p = SyncKeys.parseTagKey(aggregateId)
                // The key carries no display name, so name repeats tagIdAtSource, and type is
                // always "Playlist".
                json.encodeToString(
                    TagSyncPayload.serializer(),
                    TagSyncPayload(
                        tagSource = p.tagSource,
                        sourceInstanceSyncKey = p.instanceSyncKey,
                        tagIdAtSource = p.tagIdAtSource,
                        name = p.tagIdAtSource,
                        type = "Playlist",
                    ),
                )
            }
            "snapshot" -> {
                // A snapshot's aggregate id has the tag key format. Its content is the literal
                // "{}" and its final field is 0L.
                val p = SyncKeys.parseTagKey(aggregateId)
                json.encodeToString(
                    SnapshotSyncPayload.serializer(),
                    SnapshotSyncPayload(
                        p.tagSource,
                        p.instanceSyncKey,
                        p.tagIdAtSource,
                        "{}",
                        0L,
                    ),
                )
            }
            "source_instance" -> {
                // The whole aggregateId is kept as syncKey even when it does not parse. In that
                // case sourceType becomes "Unknown".
                val stable = runCatching { SyncKeys.parseSourceInstanceKey(aggregateId) }.getOrNull()
                json.encodeToString(
                    SourceInstanceSyncPayload.serializer(),
                    SourceInstanceSyncPayload(
                        syncKey = aggregateId,
                        sourceType = stable?.sourceType ?: "Unknown",
                    ),
                )
            }
            "library_folder" -> {
                // As with tags, name falls back to the folder id from the key.
                val p = SyncKeys.parseLibraryFolderKey(aggregateId)
                json.encodeToString(
                    LibraryFolderSyncPayload.serializer(),
                    LibraryFolderSyncPayload(
                        sourceType = p.sourceType,
                        sourceInstanceSyncKey = p.instanceSyncKey,
                        folderIdAtSource = p.folderIdAtSource,
                        name = p.folderIdAtSource,
                    ),
                )
            }
            "source_default_tag" -> {
                val p = SyncKeys.parseSourceDefaultTagKey(aggregateId)
                json.encodeToString(
                    SourceDefaultTagSyncPayload.serializer(),
                    SourceDefaultTagSyncPayload(
                        sourceInstanceSyncKey = p.instanceSyncKey,
                        tagKey = p.tagKey,
                    ),
                )
            }
            "album_source" -> {
                // A non-blank sourceTypeForSourceTrack overrides the parsed type. The default ""
                // and whitespace such as "  " are blank, so for them ifBlank keeps p.sourceType.
                val p = SyncKeys.parseAlbumSourceKey(aggregateId)
                json.encodeToString(
                    AlbumSourceSyncPayload.serializer(),
                    AlbumSourceSyncPayload(
                        albumSyncId = p.albumSyncId,
                        sourceType = sourceTypeForSourceTrack.ifBlank { p.sourceType },
                        // The key holds no instance; a tombstone is matched by its key alone.
                        sourceInstanceSyncKey = "",
                        albumIdAtSource = p.albumIdAtSource,
                    ),
                )
            }
            "visibility_override" -> {
                // The override state is always "ForceHidden" and the final field is 0L, whatever
                // the original entry held.
                val p = SyncKeys.parseVisibilityOverrideKey(aggregateId)
                json.encodeToString(
                    VisibilityOverrideSyncPayload.serializer(),
                    VisibilityOverrideSyncPayload(
                        p.entityKind,
                        p.sourceType,
                        p.instanceSyncKey,
                        p.entityIdAtSource,
                        "ForceHidden",
                        0L,
                    ),
                )
            }
            "track" -> {
                // Nothing is parsed here. The whole aggregateId becomes both syncId and title, so
                // a malformed id still encodes.
                json.encodeToString(
                    TrackSyncPayload.serializer(),
                    TrackSyncPayload(syncId = aggregateId, title = aggregateId),
                )
            }
            else -> "{}"
        }
    }
}
