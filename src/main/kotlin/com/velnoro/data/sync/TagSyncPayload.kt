package com.velnoro.data.sync

import com.velnoro.djlibrary.domain.core.Metadata
import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization's default settings, properties left at their defaults (the nulls and
 * "ACTIVE") are not encoded, and absent keys decode back to them. The fields without defaults are
 * required, so decoding fails if one is missing.
 */
@Serializable
/**
 * Wire payload for a synced tag.
 *
 * @param previousName the tag's name before a rename, if any.
 * @param status defaults to "ACTIVE" and is only written when it differs.
 */
data class TagSyncPayload(
    val tagSource: String,
    val sourceInstanceSyncKey: String,
    val tagIdAtSource: String,
    val metadata: List<Metadata>? = null,
    val name: String,
    val previousName: String? = null,
    val type: String,
    val comments: String? = null,
    val status: String = "ACTIVE",
    val linkGroupUuid: String? = null,
    val leftLinkGroupUuid: String? = null,
    val parentFolderIdAtSource: String? = null,
    val platformListKind: String? = null,
    val visibility: String? = null,
    val canGetTracks: Boolean? = null,
    val canAddTracks: Boolean? = null,
    val canRemoveTracks: Boolean? = null,
    val hasOrder: Boolean? = null,
    val canReorder: Boolean? = null,
    val allowsDuplicateTracks: Boolean? = null,
    val canRenameAtSource: Boolean? = null,
    val canDeleteAtSource: Boolean? = null,
    val canPlaceInFolder: Boolean? = null
)
