package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

/**
 * Represents a tag's (or a tag term's) identifier as it is seen by a single data source.
 */
@Serializable
sealed interface TagSource {
    /** The data source that this tag comes from. */
    val source: Source
    /** The ID associated with this tag/tag term in the source. */
    val id: String
    /** Metadata collected about the tag/tag term in the source. */
    val metadata: List<Metadata>

    /**
     * Tag/term exists in the source.
     */
    @Serializable
    data class Active(
        override val source: Source,
        override val id: String,
        override val metadata: List<Metadata> = emptyList()
    ) : TagSource

    /**
     * Tag/term is marked to be created as a new tag in the source.
     */
    @Serializable
    data class PendingCreation(
        override val source: Source,
        override val id: String,
        override val metadata: List<Metadata> = emptyList()
    ) : TagSource

    /**
     * Tag/term exists in the source, but is marked to be deleted from the source.
     */
    @Serializable
    data class PendingDeletion(
        override val source: Source,
        override val id: String,
        override val metadata: List<Metadata> = emptyList()
    ) : TagSource

    /**
     * Tag/term exists in the source, but is marked to be renamed in the source.
     */
    @Serializable
    data class PendingRename(
        override val source: Source,
        override val id: String,
        val newName: String,
        val previousName: String? = null,
        override val metadata: List<Metadata> = emptyList()
    ) : TagSource
}
