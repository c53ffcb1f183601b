/*
 * Converts tag rows to and from the sync wire format, holding no state between calls. On the
 * sending side, toSyncPayload flattens a stored TagEntity, together with the sync keys and
 * metadata the caller passes in, into a TagSyncPayload. On the receiving side, resolveSettings
 * merges an incoming payload with any stored row and a legacy classification to get a complete
 * TagSettings. applySettings then writes those settings onto an entity, so resolving comes before
 * applying when a payload is being stored.
 */
package com.velnoro.data.sync

import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.p3.data.room.migration.classifyLegacyList

/**
 * In toSyncPayload, the syncKey argument is sent as sourceInstanceSyncKey and parentSyncKey is
 * sent as linkGroupUuid, so callers must pass the keys in that order.
 */
object TagSyncMapper {
    /**
     * tagSource and status are sent by their name, so renaming those values changes what other devices
     * receive. The id at source travels as tagIdAtSource.
     */
    fun toSyncPayload(
        entity: TagEntity,
        syncKey: String,
        metadata: List<Metadata>?,
        parentSyncKey: String?,
    ): TagSyncPayload = TagSyncPayload(
        tagSource = entity.tagSource.name,
        sourceInstanceSyncKey = syncKey,
        metadata = metadata,
        linkGroupUuid = parentSyncKey,
        name = entity.name,
        previousName = entity.previousName,
        type = entity.type,
        comments = entity.comments,
        status = entity.status.name,
        tagIdAtSource = entity.tagIdAtSource,
        parentFolderIdAtSource = entity.parentFolderIdAtSource,
        platformListKind = entity.platformListKind,
        visibility = entity.visibility,
        canGetTracks = entity.canGetTracks,
        canAddTracks = entity.canAddTracks,
        canRemoveTracks = entity.canRemoveTracks,
        hasOrder = entity.hasOrder,
        canReorder = entity.canReorder,
        allowsDuplicateTracks = entity.allowsDuplicateTracks,
        canRenameAtSource = entity.canRenameAtSource,
        canDeleteAtSource = entity.canDeleteAtSource,
        canPlaceInFolder = entity.canPlaceInFolder,
    )

    // Payload values win, then the stored entity's, then the legacy classification.
    fun resolveSettings(
        payload: TagSyncPayload,
        sourceType: SourceTypeEntity,
        name: String,
        existing: TagEntity?,
    ): TagSettings {
        // Computed on every call, even when the payload or the stored row fills every field. The
        // tag's name serves as contextId, and the payload's type string is parsed through
        // TagType.fromString.
        val classification = classifyLegacyList(
            sourceType = sourceType.toDomain(),
            contextId = name,
            tagType = TagType.fromString(payload.type),
        )
        // Only null falls through to the next source, so an explicit false in the payload still
        // wins. For example, payload canReorder null, stored false and classified true resolves to
        // false. platformListKind falls back to the kind's value, while visibility falls back to
        // the enum's name.
        return TagSettings(
            platformListKind = payload.platformListKind ?: existing?.platformListKind ?: classification.platformKind.value,
            visibility = payload.visibility ?: existing?.visibility ?: classification.visibility.name,
            canGetTracks = payload.canGetTracks ?: existing?.canGetTracks ?: classification.capabilities.canGetTracks,
            canAddTracks = payload.canAddTracks ?: existing?.canAddTracks ?: classification.capabilities.canAddTracks,
            canRemoveTracks = payload.canRemoveTracks ?: existing?.canRemoveTracks ?: classification.capabilities.canRemoveTracks,
            hasOrder = payload.hasOrder ?: existing?.hasOrder ?: classification.capabilities.hasOrder,
            canReorder = payload.canReorder ?: existing?.canReorder ?: classification.capabilities.canReorder,
            allowsDuplicateTracks = payload.allowsDuplicateTracks ?: existing?.allowsDuplicateTracks ?: classification.capabilities.allowsDuplicateTracks,
            canRenameAtSource = payload.canRenameAtSource ?: existing?.canRenameAtSource ?: classification.capabilities.canRenameAtSource,
            canDeleteAtSource = payload.canDeleteAtSource ?: existing?.canDeleteAtSource ?: classification.capabilities.canDeleteAtSource,
            canPlaceInFolder = payload.canPlaceInFolder ?: existing?.canPlaceInFolder ?: classification.capabilities.canPlaceInFolder,
        )
    }

    /**
     * Overwrites just the eleven settings fields. Name, status, ids and comments are kept from the
     * given entity, and the result is returned as a new copy.
     */
    fun applySettings(entity: TagEntity, settings: TagSettings): TagEntity = entity.copy(
        platformListKind = settings.platformListKind,
        visibility = settings.visibility,
        canGetTracks = settings.canGetTracks,
        canAddTracks = settings.canAddTracks,
        canRemoveTracks = settings.canRemoveTracks,
        hasOrder = settings.hasOrder,
        canReorder = settings.canReorder,
        allowsDuplicateTracks = settings.allowsDuplicateTracks,
        canRenameAtSource = settings.canRenameAtSource,
        canDeleteAtSource = settings.canDeleteAtSource,
        canPlaceInFolder = settings.canPlaceInFolder,
    )
}
