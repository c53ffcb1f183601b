/*
 * Orders synced collection records for restore and derives the references each record makes to
 * other entities. A fixed rank per entity type drives both sortForRestore and the type chosen by
 * describeRestoreProgress, whose label comes from the phase that phaseOf assigns. referencesFor
 * dispatches on entity type to a per-type resolver that reads the JSON payload, parses the entity
 * key through SyncKeys, or both, and returns EntityRef pairs of target type and key. A resolver
 * never lets a decode or parse failure escape: it falls back to the other source or returns an
 * empty list. referencesForKey resolves references from a raw type, key and payload without a
 * stored record.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.data.sync.AlbumSourceSyncPayload
import com.velnoro.data.sync.CaptureExtractionStateSyncPayload
import com.velnoro.data.sync.CaptureExtractionSyncPayload
import com.velnoro.data.sync.CaptureMatchHintSyncPayload
import com.velnoro.data.sync.CapturePostParseSyncPayload
import com.velnoro.data.sync.CollectionBackupSync
import com.velnoro.data.sync.JsonConfig
import com.velnoro.data.sync.PlaylistPositionSyncPayload
import com.velnoro.data.sync.SourceDefaultTagSyncPayload
import com.velnoro.data.sync.SourceTrackSyncPayload
import com.velnoro.data.sync.SyncTableNames
import com.velnoro.data.sync.TagMembershipSyncPayload
import com.velnoro.data.sync.TrackAlbumSyncPayload
import com.velnoro.data.sync.TrackArtistSyncPayload
import com.velnoro.data.sync.TrackGenreSyncPayload
import com.velnoro.data.sync.TrackSyncPayload
import com.velnoro.data.sync.VisibilityOverrideSyncPayload
import com.velnoro.p3.api.sync.EntityRecord
import com.velnoro.p3.api.sync.SyncKeys

internal object EntityReferenceResolver {
    /**
     * Shared JSON configuration used for every payload decode below.
     */
    private val json = JsonConfig.json

    // Restore rank per entity type: aliases first, capture tables after all other types.
    private val entityTypeRank = buildMap {
        // Ranks are assigned in the order of CollectionBackupSync.entityTypes, skipping capture
        // tables so they can be ranked together at the end; later puts overwrite earlier ones for
        // the same name.
        var rank = 0
        CollectionBackupSync.entityTypes.forEach { table ->
            if (table !in SyncTableNames.capturePostTables) {
                put(table, rank++)
            }
        }
        // Rank -1 sorts aliases ahead of every other type, replacing any rank the loop gave them.
        put("entity_alias", -1)
        // With three non-capture types ranked 0 to 2, the capture tables get 3 through 7 in the
        // order written here.
        put("capture_post", rank++)
        put("capture_post_parse", rank++)
        put("capture_extraction", rank++)
        put("capture_extraction_state", rank++)
        // The last rank is used without incrementing because nothing is ranked after it.
        put("capture_match_hint", rank)
    }

    /**
     * Types missing from the map rank 999, placing them late in ascending order and first among
     * deletes.
     */
    fun rankOf(entityType: String): Int = entityTypeRank[entityType] ?: 999

    /**
     * Labels a batch by its lowest-ranked entity type and record count, for example "Restoring
     * tracks · 12 records".
     */
    fun describeRestoreProgress(entityTypes: Iterable<String>, records: Int): String {
        // An empty iterable yields null, which phaseOf maps to Other, giving "Restoring
        // collection".
        val primary = entityTypes.minByOrNull(::rankOf)
        val phase = when (phaseOf(primary)) {
            CollectionRestorePaintPhase.Sources -> "Restoring sources"
            CollectionRestorePaintPhase.Playlists -> "Restoring playlists"
            CollectionRestorePaintPhase.Tracks -> "Restoring tracks"
            CollectionRestorePaintPhase.Other -> "Restoring collection"
        }
        // Only a count of exactly 1 takes the singular; 0 reads "0 records".
        val suffix = if (records == 1) "1 record" else "$records records"
        return "$phase · $suffix"
    }

    /**
     * Null and any unlisted type, including aliases and capture tables, fall into Other.
     */
    fun phaseOf(entityType: String?): CollectionRestorePaintPhase = when (entityType) {
        "source_instance", "library_folder" -> CollectionRestorePaintPhase.Sources
        "tag", "visibility_override" -> CollectionRestorePaintPhase.Playlists
        "track", "source_track" -> CollectionRestorePaintPhase.Tracks
        else -> CollectionRestorePaintPhase.Other
    }

    /**
     * Collapses the records to one per type and key, then returns every delete before every live
     * record, each part in a dependency-aware order.
     */
    fun sortForRestore(records: List<EntityRecord>): List<EntityRecord> {
        // The winner is the highest updatedAtMs, with writerDeviceId and then serverSeq as
        // tie-breakers; for two "track|a" records at 5 and 7 ms, the one at 7 wins even if its
        // serverSeq is lower.
        val latestByEntity = records
            .groupBy { record ->
                "${record.entityType}|${record.entityKey}"
            }
            .values
            .map { group -> group.maxWith(compareBy(EntityRecord::updatedAtMs, EntityRecord::writerDeviceId, EntityRecord::serverSeq)) }
        // Whether an entity is deleted is decided only by the winning record, so an older live
        // version is dropped when the newest is a delete.
        val deletes = latestByEntity.filter { it.deleted }
        val live = latestByEntity.filterNot { it.deleted }

        // Deletes apply in reverse rank order, live records in rank order.
        val deleteOrder = deletes.sortedWith(compareByDescending<EntityRecord> { rankOf(it.entityType) }.thenBy { it.serverSeq })
        // Deletes run highest rank first and live records lowest rank first, so
        // capture_extraction_state (ranked after capture_extraction) is removed before the
        // extraction it references and inserted after it; serverSeq breaks ties within a type.
        val liveOrder = live.sortedWith(compareBy<EntityRecord>({ rankOf(it.entityType) }, { it.serverSeq }))
        return deleteOrder + liveOrder
    }

    /**
     * asReversed returns a reversed view backed by the entityTypes list rather than a new list.
     */
    fun reversedEntityTypes(): List<String> = CollectionBackupSync.entityTypes.asReversed()

    /**
     * Wraps the raw values in a non-deleted record so referencesFor does not short-circuit; the
     * resolvers read only type, key and payload, so the other fields are placeholders.
     */
    fun referencesForKey(entityType: String, entityKey: String, payloadJson: String): List<EntityRef> =
        referencesFor(
            EntityRecord(
                entityType,
                entityKey,
                payloadJson,
                false,
                0L,
                "",
                0L
            )
        )

    fun referencesFor(record: EntityRecord): List<EntityRef> {
        // A deleted record contributes no references, whatever its payload holds.
        if (record.deleted) {
            return emptyList()
        }
        // Types without a resolver here, such as source_instance, album or capture_post, return an
        // empty list.
        return when (record.entityType) {
            "album_source" -> albumSourceReferences(record)
            "capture_extraction" -> captureExtractionReferences(record)
            "capture_extraction_state" -> captureExtractionStateReferences(record)
            "capture_match_hint" -> captureMatchHintReferences(record)
            "capture_post_parse" -> capturePostParseReferences(record)
            "library_folder" -> libraryFolderReferences(record)
            "playlist_position" -> playlistPositionReferences(record)
            "snapshot" -> snapshotReferences(record)
            "source_default_tag" -> sourceDefaultTagReferences(record)
            "source_track" -> sourceTrackReferences(record)
            "tag" -> tagReferences(record)
            "tag_membership" -> tagMembershipReferences(record)
            "track" -> trackReferences(record)
            "track_album" -> trackAlbumReferences(record)
            "track_artist" -> trackArtistReferences(record)
            "track_genre" -> trackGenreReferences(record)
            "visibility_override" -> visibilityOverrideReferences(record)
            else -> emptyList()
        }
    }

    private fun sourceTrackReferences(record: EntityRecord): List<EntityRef> {
        // A payload that fails to decode yields no references at all rather than a partial list.
        val payload = runCatching { json.decodeFromString<SourceTrackSyncPayload>(record.payloadJson) }.getOrNull()
            ?: return emptyList()
        return buildList {
            add(EntityRef("track", payload.parentTrackSyncId))
            add(EntityRef("source_instance", payload.sourceInstanceSyncKey))
            // The album reference is optional: it is added only when albumSyncId is present and
            // not blank.
            payload.albumSyncId?.takeIf { it.isNotBlank() }?.let { add(EntityRef("album", it)) }
        }
    }

    private fun tagReferences(record: EntityRecord): List<EntityRef> {
        // The source instance comes from the tag key itself, so the payload is never decoded.
        val parsed = runCatching { SyncKeys.parseTagKey(record.entityKey) }.getOrNull() ?: return emptyList()
        return listOf(EntityRef("source_instance", parsed.instanceSyncKey))
    }

    private fun visibilityOverrideReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<VisibilityOverrideSyncPayload>(record.payloadJson) }.getOrNull()
        val parsed = runCatching { SyncKeys.parseVisibilityOverrideKey(record.entityKey) }.getOrNull()
        // The payload's instance key wins when non-blank; otherwise the key parsed from entityKey
        // is used, and if neither exists there are no references.
        val instanceKey = payload?.sourceInstanceSyncKey?.takeIf { it.isNotBlank() } ?: parsed?.instanceSyncKey
            ?: return emptyList()
        return listOf(EntityRef("source_instance", instanceKey))
    }

    private fun tagMembershipReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<TagMembershipSyncPayload>(record.payloadJson) }.getOrNull()
        val parsed = runCatching { SyncKeys.parseTagMembershipKey(record.entityKey) }.getOrNull()
        // Each key is taken from the payload if non-blank, else from the parsed entity key; if
        // either key is missing from both, the whole result is empty, never a single reference.
        val sourceTrackKey = payload?.sourceTrackKey?.takeIf { it.isNotBlank() } ?: parsed?.sourceTrackKey
            ?: return emptyList()
        val tagKey = payload?.tagKey?.takeIf { it.isNotBlank() } ?: parsed?.tagKey
            ?: return emptyList()
        return listOf(EntityRef("source_track", sourceTrackKey), EntityRef("tag", tagKey))
    }

    private fun playlistPositionReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<PlaylistPositionSyncPayload>(record.payloadJson) }.getOrNull()
        val parsed = runCatching { SyncKeys.parsePlaylistPositionKey(record.entityKey) }.getOrNull()
        // Same payload-then-key fallback as for tag memberships, yielding the source track and tag
        // a playlist position depends on.
        val sourceTrackKey = payload?.sourceTrackKey?.takeIf { it.isNotBlank() } ?: parsed?.sourceTrackKey
            ?: return emptyList()
        val tagKey = payload?.tagKey?.takeIf { it.isNotBlank() } ?: parsed?.tagKey
            ?: return emptyList()
        return listOf(EntityRef("source_track", sourceTrackKey), EntityRef("tag", tagKey))
    }

    private fun trackAlbumReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<TrackAlbumSyncPayload>(record.payloadJson) }.getOrNull()
            ?: return emptyList()
        // Both keys come from the payload without blank checks, so a decoded payload always yields
        // exactly two references.
        return listOf(EntityRef("track", payload.trackSyncId), EntityRef("album", payload.albumSyncId))
    }

    private fun trackArtistReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<TrackArtistSyncPayload>(record.payloadJson) }.getOrNull()
            ?: return emptyList()
        // Only the track is referenced; the artist side produces no reference.
        return listOf(EntityRef("track", payload.trackSyncId))
    }

    private fun trackGenreReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<TrackGenreSyncPayload>(record.payloadJson) }.getOrNull()
            ?: return emptyList()
        // Only the track is referenced; the genre side produces no reference.
        return listOf(EntityRef("track", payload.trackSyncId))
    }

    private fun albumSourceReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<AlbumSourceSyncPayload>(record.payloadJson) }.getOrNull()
            ?: return emptyList()
        // An album source links an album to a source instance, both taken unchecked from the
        // payload.
        return listOf(EntityRef("album", payload.albumSyncId), EntityRef("source_instance", payload.sourceInstanceSyncKey))
    }

    private fun sourceDefaultTagReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<SourceDefaultTagSyncPayload>(record.payloadJson) }.getOrNull()
            ?: return emptyList()
        // A default tag depends on both its source instance and the tag named in the payload.
        return listOf(EntityRef("source_instance", payload.sourceInstanceSyncKey), EntityRef("tag", payload.tagKey))
    }

    private fun snapshotReferences(record: EntityRecord): List<EntityRef> {
        // Snapshot keys are parsed with the tag-key parser, so a snapshot references the same
        // source instance as that tag key would.
        val parsed = runCatching { SyncKeys.parseTagKey(record.entityKey) }.getOrNull() ?: return emptyList()
        return listOf(EntityRef("source_instance", parsed.instanceSyncKey))
    }

    private fun libraryFolderReferences(record: EntityRecord): List<EntityRef> {
        // The owning source instance is read from the folder key; the payload is ignored.
        val parsed = runCatching { SyncKeys.parseLibraryFolderKey(record.entityKey) }.getOrNull() ?: return emptyList()
        return listOf(EntityRef("source_instance", parsed.instanceSyncKey))
    }

    private fun trackReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<TrackSyncPayload>(record.payloadJson) }.getOrNull()
        // A track references only its cover image, and only when coverImageKey is non-blank; an
        // undecodable payload gives no references.
        return payload?.coverImageKey?.takeIf { it.isNotBlank() }?.let { listOf(EntityRef("image", it)) } ?: emptyList()
    }

    private fun capturePostParseReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<CapturePostParseSyncPayload>(record.payloadJson) }.getOrNull()
        // The post id comes from the payload if non-blank, else from the entity key via
        // requirePostId; a failure of both yields no references.
        val postId = payload?.postId?.takeIf { it.isNotBlank() }
            ?: runCatching { SyncKeys.requirePostId(record.entityKey) }.getOrNull()
            ?: return emptyList()
        // The id is passed through normalizePostId before it becomes the capture_post key.
        return listOf(EntityRef("capture_post", SyncKeys.normalizePostId(postId)))
    }

    private fun captureExtractionReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<CaptureExtractionSyncPayload>(record.payloadJson) }.getOrNull()
        // Falls back to the postId parsed from the extraction key when the payload lacks one.
        val postId = payload?.postId?.takeIf { it.isNotBlank() }
            ?: runCatching { SyncKeys.parseCaptureExtractionKey(record.entityKey).postId }.getOrNull()
            ?: return emptyList()
        return listOf(EntityRef("capture_post", SyncKeys.normalizePostId(postId)))
    }

    private fun captureExtractionStateReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<CaptureExtractionStateSyncPayload>(record.payloadJson) }.getOrNull()
        // The capture id is the payload id if non-blank, otherwise the record's own entity key.
        val captureId = payload?.id?.takeIf { it.isNotBlank() } ?: record.entityKey
        val keyParts = runCatching { SyncKeys.parseCaptureKey(captureId) }.getOrNull() ?: return emptyList()
        // The parent extraction key is rebuilt from the parsed post id and content hash rather
        // than read from the payload.
        val parentKey = SyncKeys.buildCaptureExtractionKey(keyParts.postId, keyParts.contentHashHex)
        return listOf(EntityRef("capture_extraction", parentKey))
    }

    private fun captureMatchHintReferences(record: EntityRecord): List<EntityRef> {
        val payload = runCatching { json.decodeFromString<CaptureMatchHintSyncPayload>(record.payloadJson) }.getOrNull()
        val captureId = payload?.id?.takeIf { it.isNotBlank() } ?: record.entityKey
        // Same derivation as for extraction states, except the capture id is split with
        // decodeCaptureKey instead of parseCaptureKey.
        val keyParts = runCatching { SyncKeys.decodeCaptureKey(captureId) }.getOrNull() ?: return emptyList()
        val parentKey = SyncKeys.buildCaptureExtractionKey(keyParts.postId, keyParts.contentHashHex)
        return listOf(EntityRef("capture_extraction", parentKey))
    }
}
