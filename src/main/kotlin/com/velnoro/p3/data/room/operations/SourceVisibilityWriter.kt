/*
 * Keeps two metadata keys for one source instance of an entity, `sync_hidden` and
 * `sync_visibility_reason`, in step with sync visibility decisions. Pending updates are merged
 * with the current state through TrackVisibilityRules, taking the stored user override into
 * account. An authoritative classification is compared directly against the stored keys, and the
 * legacy metadata path hands off to that authoritative path. Every path reads the stored metadata
 * first, returns false when nothing would change, and otherwise ends in
 * writeSyncVisibilityMetadata. The user override row is only read here, never written.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.local.dao.EntityMetadataDao
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntityKind
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.PendingSourceVisibilityUpdate
import com.velnoro.djlibrary.domain.core.SourceInstanceVisibility
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SyncVisibilityReason
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
import com.velnoro.djlibrary.domain.core.UserVisibilityOverride

/**
 * Reconciles sync visibility and writes the `sync_*` metadata keys.
 */
class SourceVisibilityWriter(
    private val metadataDao: EntityMetadataDao,
    private val visibilityOverrideDao: VisibilityOverrideDao
) {

    /**
     * Applies each pending update and returns the updates that changed the stored sync visibility.
     */
    suspend fun applyVisibilityUpdates(
        updates: List<PendingSourceVisibilityUpdate>
    ): List<PendingSourceVisibilityUpdate> {
        // The result lists only updates that caused a write, so a batch where every update is
        // already reflected returns an empty list.
        if (updates.isEmpty()) return emptyList()
        val applied = mutableListOf<PendingSourceVisibilityUpdate>()
        for (update in updates) {
            if (applyVisibilityUpdate(update)) applied += update
        }
        return applied
    }

    /**
     * Reconciles `sync_*` metadata to a classification decided by full-source sync.
     * Writes only `sync_hidden` and `sync_visibility_reason`.
     */
    suspend fun applyAuthoritativeSyncVisibility(
        idAtSource: String,
        sourceType: SourceType,
        sourceId: Long,
        syncHidden: Boolean,
        syncVisibilityReason: String?,
        entityType: MetadataEntityType = MetadataEntityType.Track
    ): Boolean {
        // An unknown reason string becomes a null enum here. The raw string is still passed on
        // below as syncReasonValue and is what gets stored.
        val reason = syncVisibilityReason?.let {
            runCatching { SyncVisibilityReason.valueOf(it) }.getOrNull()
        }
        // The override is fixed to None because writeSyncClassification compares and writes only
        // the sync fields.
        val visibility = SourceInstanceVisibility(
            syncHidden = syncHidden,
            syncReason = reason,
            userOverride = UserVisibilityOverride.None
        )
        return writeSyncClassification(
            idAtSource = idAtSource,
            sourceType = sourceType,
            sourceId = sourceId,
            visibility = visibility,
            entityType = entityType,
            syncReasonValue = syncVisibilityReason,
            useProvidedReason = true
        )
    }

    /**
     * Reacts to explicit legacy `sync_hidden=true` metadata by writing
     * authoritative sync-owned visibility for the same source instance.
     *
     * Returns true only when the stored sync state actually changed.
     * Re-runs on the same metadata are no-ops.
     */
    suspend fun applyLegacySetOnlyFromMetadata(
        idAtSource: String,
        sourceType: SourceType,
        sourceId: Long,
        metadata: List<Metadata>?,
        entityType: MetadataEntityType = MetadataEntityType.Track
    ): Boolean {
        // This path only ever sets hidden and never clears it. A missing key or any value other
        // than "true" returns false without touching the database.
        if (metadata.isNullOrEmpty()) return false
        // The first entry with the key wins, and the match ignores case, so "TRUE" counts as
        // hidden.
        val explicitHidden = metadata.firstOrNull {
            it.key == "sync_hidden"
        }?.value?.equals("true", ignoreCase = true) == true
        if (!explicitHidden) return false

        val reason = metadata.firstOrNull {
            it.key == "sync_visibility_reason"
        }?.value
        return applyAuthoritativeSyncVisibility(
            idAtSource = idAtSource,
            sourceType = sourceType,
            sourceId = sourceId,
            syncHidden = true,
            syncVisibilityReason = reason,
            entityType = entityType
        )
    }

    /**
     * Handles only Track entities. It returns true exactly when the merge changes syncHidden or
     * syncReason from the resolved current state.
     */
    private suspend fun applyVisibilityUpdate(update: PendingSourceVisibilityUpdate): Boolean {
        val metadata = metadataDao.getMetadataForEntityAtSource(
            entityType = MetadataEntityType.Track,
            entityIdAtSource = update.idAtSource,
            source = update.sourceType.toEntity(),
            sourceId = update.sourceId
        )
        // A missing override row or an unrecognised stored value resolves to None (see
        // readDurableUserOverride).
        val override = readDurableUserOverride(update.sourceType, update.sourceId, update.idAtSource)
        // The current state is rebuilt from the stored keys plus the override, so the merge below
        // sees the same state a reader would.
        val current = TrackVisibilityRules.resolveFromMetadata(metadata.toDomain(), override)
        val merged = TrackVisibilityRules.mergeVisibility(current, update.visibility)
        if (
            current.syncHidden == merged.syncHidden &&
            current.syncReason == merged.syncReason
        ) {
            return false
        }
        // Passing the merged reason's enum name with useProvidedReason makes the stored reason
        // null whenever merged.syncHidden is false.
        writeSyncVisibilityMetadata(
            idAtSource = update.idAtSource,
            sourceType = update.sourceType,
            sourceId = update.sourceId,
            visibility = merged,
            entityType = MetadataEntityType.Track,
            syncReasonValue = merged.syncReason?.name,
            useProvidedReason = true
        )
        return true
    }

    /**
     * Compares the stored strings with what would be written and writes only on a difference,
     * which makes repeated calls with the same input no-ops.
     */
    private suspend fun writeSyncClassification(
        idAtSource: String,
        sourceType: SourceType,
        sourceId: Long,
        visibility: SourceInstanceVisibility,
        entityType: MetadataEntityType,
        syncReasonValue: String?,
        useProvidedReason: Boolean
    ): Boolean {
        val metadata = metadataDao.getMetadataForEntityAtSource(
            entityType = entityType,
            entityIdAtSource = idAtSource,
            source = sourceType.toEntity(),
            sourceId = sourceId
        )
        // A missing key gives a null value, and null does not equal "true" here, so an absent
        // `sync_hidden` reads as not hidden.
        val existingHidden = metadata.firstOrNull { it.metaKey == "sync_hidden" }
            ?.metaValue.equals("true", ignoreCase = true)
        val existingReason = metadata.firstOrNull { it.metaKey == "sync_visibility_reason" }
            ?.metaValue

        // Example: if syncHidden is false, nextReason is null even when a reason was supplied, so
        // a stored reason alone still counts as a change and gets deleted.
        val nextReason = when {
            !visibility.syncHidden -> null
            useProvidedReason -> syncReasonValue
            else -> visibility.syncReason?.name
        }
        // Both values must match for the call to be skipped. For example, stored hidden "true"
        // with reason "A" against an incoming hidden true with reason "B" still writes.
        if (existingHidden == visibility.syncHidden && existingReason == nextReason) {
            return false
        }

        val classified = visibility.copy(syncHidden = visibility.syncHidden)
        writeSyncVisibilityMetadata(
            idAtSource = idAtSource,
            sourceType = sourceType,
            sourceId = sourceId,
            visibility = classified,
            entityType = entityType,
            syncReasonValue = nextReason,
            useProvidedReason = true
        )
        return true
    }

    /**
     * `sync_hidden` is written before the reason. The reason rule matches nextReason in
     * writeSyncClassification, so the skip check there predicts exactly what gets stored.
     */
    private suspend fun writeSyncVisibilityMetadata(
        idAtSource: String,
        sourceType: SourceType,
        sourceId: Long,
        visibility: SourceInstanceVisibility,
        entityType: MetadataEntityType,
        syncReasonValue: String?,
        useProvidedReason: Boolean
    ) {
        upsertVisibilityKey(
            idAtSource = idAtSource,
            sourceType = sourceType,
            sourceId = sourceId,
            entityType = entityType,
            key = "sync_hidden",
            value = if (visibility.syncHidden) "true" else null
        )
        // A reason is stored only while hidden. Otherwise the reason key is removed together with
        // `sync_hidden`.
        val reason = when {
            !visibility.syncHidden -> null
            useProvidedReason -> syncReasonValue
            else -> visibility.syncReason?.name
        }
        upsertVisibilityKey(
            idAtSource = idAtSource,
            sourceType = sourceType,
            sourceId = sourceId,
            entityType = entityType,
            key = "sync_visibility_reason",
            value = reason
        )
    }

    /**
     * A null value deletes the row instead of storing a blank value, so "false" is never stored
     * and not hidden is represented by the key being absent.
     */
    private suspend fun upsertVisibilityKey(
        idAtSource: String,
        sourceType: SourceType,
        sourceId: Long,
        entityType: MetadataEntityType,
        key: String,
        value: String?
    ) {
        if (value == null) {
            metadataDao.deleteMetadataValueAtSource(
                entityId = idAtSource,
                entityType = entityType,
                metaKey = key,
                source = sourceType.toEntity(),
                sourceId = sourceId
            )
        } else {
            metadataDao.upsertMetadataValue(
                entityType = entityType,
                entityIdAtSource = idAtSource,
                source = sourceType.toEntity(),
                sourceId = sourceId,
                metaKey = key,
                metaValue = value
            )
        }
    }

    /**
     * Looks up the override for a Track keyed by source type, source id and id at source.
     */
    private suspend fun readDurableUserOverride(
        sourceType: SourceType,
        sourceId: Long,
        idAtSource: String
    ): UserVisibilityOverride {
        val entity = visibilityOverrideDao.getOverride(
            entityKind = VisibilityOverrideEntityKind.Track,
            sourceType = sourceType.toEntity(),
            sourceId = sourceId,
            entityIdAtSource = idAtSource
        ) ?: return UserVisibilityOverride.None
        // A stored string that is not an enum name falls back to None instead of throwing.
        return runCatching { UserVisibilityOverride.valueOf(entity.userOverride) }
            .getOrDefault(UserVisibilityOverride.None)
    }
}
