package com.velnoro.domain.sync.review

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.domain.platformlist.PlatformListCatalog

/**
 * Which remote write operations a list permits. Each flag gates one SyncChangeKind, for both
 * applying and undoing.
 */
data class ListWriteSupport(
    val canAddTracks: Boolean,
    val canRemoveTracks: Boolean,
    val canReorder: Boolean,
) {
    /**
     * The when has no else branch, so a new SyncChangeKind won't compile until it is mapped here
     * and in canUndo.
     */
    fun canApply(kind: SyncChangeKind): Boolean =
        when (kind) {
            SyncChangeKind.Add -> canAddTracks
            SyncChangeKind.Remove -> canRemoveTracks
            SyncChangeKind.Move -> canReorder
        }

    /**
     * Undo performs the inverse remote operation, so its capability is the inverse
     * operation's: reverting an Add is a Remove, reverting a Remove is an Add, and a
     * Move reorders back a position.
     */
    fun canUndo(kind: SyncChangeKind): Boolean =
        when (kind) {
            SyncChangeKind.Add -> canRemoveTracks
            SyncChangeKind.Remove -> canAddTracks
            SyncChangeKind.Move -> canReorder
        }

    companion object {
        val allowAll = ListWriteSupport(canAddTracks = true, canRemoveTracks = true, canReorder = true)

        val readOnly = ListWriteSupport(canAddTracks = false, canRemoveTracks = false, canReorder = false)

        /**
         * The review-time write support for a list. A source that can't create lists
         * on its platform is read-only; without a tag everything is allowed. Otherwise
         * the capabilities the [Tag] carries are intersected with those of its
         * platform list kind, where a known definition exists.
         */
        fun forSource(
            source: Source,
            tag: Tag?,
        ): ListWriteSupport {
            // This check comes before the tag check, so a source that can't create lists stays
            // read-only even when it has no tag.
            if (!PlatformListCatalog.canCreateOnPlatform(source)) {
                return readOnly
            }
            if (tag == null) return allowAll
            val kind =
                PlatformListCatalog.findDefinition(
                    source = source,
                    kind = tag.platformListKind,
                )?.defaultCapabilities
            // A missing definition doesn't restrict anything. If the tag allows adding and there
            // is no definition, adding is allowed; a definition that forbids it denies it.
            val coarse = tag.capabilities
            return ListWriteSupport(
                canAddTracks = coarse.canAddTracks && (kind?.canAddTracks ?: true),
                canRemoveTracks = coarse.canRemoveTracks && (kind?.canRemoveTracks ?: true),
                canReorder = coarse.canReorder && (kind?.canReorder ?: true),
            )
        }
    }
}
