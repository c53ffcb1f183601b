package com.velnoro.p3.data.room.operations

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.filtering.SavedFilterEntity
import com.velnoro.p3.data.room.entities.ImageEntity
import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.data.sync.Fnv1aHasher
import com.velnoro.data.sync.ImageResolver
import com.velnoro.data.sync.SavedFilterSyncPayload
import com.velnoro.data.sync.SyncKeyDeriver
import com.velnoro.djlibrary.domain.core.EstimatedAddedFactory
import com.velnoro.djlibrary.domain.core.LocalTagFactory
import kotlin.time.Clock

@Suppress("LongParameterList", "TooManyFunctions")
class CollectionSyncCaptureOperations(private val syncKeyDeriver: SyncKeyDeriver) {

    data class SweepRead(val table: String, val id: Any)

    data class SweepRow(val entityType: String, val id: Any)

    /**
     * Internal file-import tags count as device-local without a lookup; a tag with no stored row
     * counts as not device-local.
     */
    private suspend fun tagIsDeviceLocal(type: SourceTypeEntity, sourceId: Long, tagIdAtSource: String): Boolean {
        if (isInternalFileImportTag(type, tagIdAtSource)) return true
        val tag = tagByKey(type, sourceId, tagIdAtSource) ?: return false
        return isDeviceLocalTag(tag)
    }

    private fun isDeviceLocalTag(tag: TagEntity): Boolean {
        // Only Incognito tags (any letter case) qualify, and local or estimated-added tags are
        // excluded even when they are Incognito.
        if (!tag.type.equals("Incognito", ignoreCase = true)) return false
        val sourceType = toDomain(tag.tagSource)
        return !LocalTagFactory.isLocalTag(sourceType, tag.sourceId, tag.tagIdAtSource) &&
            !EstimatedAddedFactory.isEstimatedAddedAt(sourceType, tag.sourceId, tag.tagIdAtSource)
    }

    /**
     * Both the "file-import:" prefix and a file source type are required; either alone is not
     * enough.
     */
    private fun isInternalFileImportTag(type: SourceTypeEntity, tagIdAtSource: String): Boolean =
        tagIdAtSource.startsWith("file-import:") && type in FILE_SOURCE_TYPES

    private fun syncKeyFor(instance: SourceInstanceEntity): String {
        // Precedence is the stored key, then the derived locator, then the Tangle name, then a
        // hash.
        if (instance.syncKey.isNotBlank()) return instance.syncKey
        val locator = syncKeyDeriver.deriveSyncKey(instance)
        if (locator != null) return locator
        // The Tangle source falls back to its type name as key.
        if (instance.type == SourceTypeEntity.Tangle) return "Tangle"
        return SyncKeys.buildSourceInstanceKey(
            type = instance.type.name,
            logicalLocationKey = Fnv1aHasher.hash(
                listOf(instance.type.name, instance.name, instance.rootPath, instance.id.toString())
                    .joinToString(separator = "|"),
            ),
        )
    }

    /**
     * Returns null when no image row exists for the id.
     */
    private suspend fun imageKey(imageId: Long): String? = imageById(imageId)?.let { ImageResolver.resolveKey(it) }

    private fun imageKey(entity: ImageEntity): String = ImageResolver.resolveKey(entity)

    // Trims surrounding whitespace and lower-cases the name.
    private fun normalisedName(value: String): String = value.trim().lowercase()

    @Suppress("ReturnCount")
    private fun captureKeyPart(value: String): String? = value.takeIf(String::isNotBlank)

    @Suppress("ReturnCount")
    private fun buildSourceTrackKey(instanceSyncKey: String, idAtSource: String): String? {
        // Any blank part makes the whole key null rather than a key with an empty segment.
        val instance = captureKeyPart(instanceSyncKey) ?: return null
        val source = captureKeyPart(idAtSource) ?: return null
        return SyncKeys.buildSourceTrackKey(instance, source)
    }

    @Suppress("ReturnCount")
    private fun buildTagKey(tagSource: String, instanceSyncKey: String, tagIdAtSource: String): String? {
        val source = captureKeyPart(tagSource) ?: return null
        val instance = captureKeyPart(instanceSyncKey) ?: return null
        val tag = captureKeyPart(tagIdAtSource) ?: return null
        return SyncKeys.buildTagKey(source, instance, tag)
    }

    @Suppress("ReturnCount")
    private fun buildAlbumSourceKey(albumSyncId: String, sourceType: String, albumIdAtSource: String): String? {
        val album = captureKeyPart(albumSyncId) ?: return null
        val source = captureKeyPart(sourceType) ?: return null
        val sourceId = captureKeyPart(albumIdAtSource) ?: return null
        return SyncKeys.buildAlbumSourceKey(album, source, sourceId)
    }

    fun buildTrackAlbumKey(trackSyncId: String, albumSyncId: String): String? {
        // Public, unlike the other builders, but with the same rule that a blank id yields null.
        val track = captureKeyPart(trackSyncId) ?: return null
        val album = captureKeyPart(albumSyncId) ?: return null
        return SyncKeys.buildTrackAlbumKey(track, album)
    }

    @Suppress("ReturnCount")
    private fun buildLibraryFolderKey(sourceType: String, instanceSyncKey: String, folderIdAtSource: String): String? {
        val source = captureKeyPart(sourceType) ?: return null
        val instance = captureKeyPart(instanceSyncKey) ?: return null
        val folder = captureKeyPart(folderIdAtSource) ?: return null
        return SyncKeys.buildFolderKey(source, instance, folder)
    }

    @Suppress("ReturnCount")
    private fun buildVisibilityOverrideKey(
        entityKind: String,
        sourceType: String,
        instanceSyncKey: String,
        entityIdAtSource: String,
    ): String? {
        val kind = captureKeyPart(entityKind) ?: return null
        val source = captureKeyPart(sourceType) ?: return null
        val instance = captureKeyPart(instanceSyncKey) ?: return null
        val entity = captureKeyPart(entityIdAtSource) ?: return null
        return SyncKeys.buildVisibilityOverrideKey(kind, source, instance, entity)
    }

    @Suppress("ReturnCount")
    private fun buildSourceDefaultTagKey(instanceSyncKey: String, tagKey: String): String? {
        val instance = captureKeyPart(instanceSyncKey) ?: return null
        val tag = captureKeyPart(tagKey) ?: return null
        return SyncKeys.buildSourceDefaultTagKey(instance, tag)
    }

    private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()

    private fun SavedFilterEntity.toPayload(): SavedFilterSyncPayload = SavedFilterSyncPayload(
        id = id,
        name = name,
        filterJson = filter,
        uiJson = uiJson,
        iconKey = iconKey,
        isDefault = isDefault,
        surface = surface,
    )

    /**
     * Leaves out the row id, so rows with the same source type, source id and tag id compare
     * equal.
     */
    private fun TagEntity.sweepIdentity(): Triple<SourceTypeEntity, Long, String> =
        Triple(tagSource, sourceId, tagIdAtSource)
}
