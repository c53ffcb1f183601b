/*
 * Models a tag from a source: the list kind defaults to a label from the source and tag type, and
 * capabilities and visibility default to classifying the source type with that kind.
 */
package com.velnoro.djlibrary.domain.core

import com.velnoro.p3.domain.platformlist.ListClassificationResolver
import kotlinx.serialization.Serializable

/**
 * Defaults run in parameter order, so an explicit platformListKind also drives both derived
 * defaults.
 */
@Serializable
data class Tag(
    val source: TagSource,
    val name: String,
    val type: TagType,
    val comments: String?,
    val linkGroupId: Long? = null,
    val parentFolderIdAtSource: String? = null,
    val platformListKind: PlatformListKind = SourceHelpers.sourceLabel(source.source, type),
    val capabilities: ListCapabilities = ListClassificationResolver
        .classify(source.source.type, platformListKind).capabilities,
    val visibility: ListVisibility = ListClassificationResolver
        .classify(source.source.type, platformListKind).visibility
) {
    /** Stable id = source id */
    val id: String = source.id
    /** Key built from the source type, the source id and the tag id */
    val associationKey: String get() = SourceHelpers.formatKey(
        source.source.type.name,
        source.source.id,
        id
    )
}
