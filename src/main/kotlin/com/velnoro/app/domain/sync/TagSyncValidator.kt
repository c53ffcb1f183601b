/*
 * Checks a requested sync change against two capability sets before it is applied: the tag's own
 * capabilities and the defaults of the list definition looked up for the tag's source and list
 * kind. Each change kind chooses which capabilities it needs, and one private helper throws
 * SyncArgumentException naming the operation when either set lacks it. The object holds no state,
 * so calls need no order.
 */
package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.p3.domain.platformlist.PlatformListCatalog

object TagSyncValidator {
    /**
     * Capability validation for tag (playlist) sync.
     *
     * Throws [SyncArgumentException] when the tag's list kind is unknown, or when a
     * requested change is not supported by both the tag's and the list kind's
     * capabilities (e.g. ordering, adding or removing tracks, renaming, deletion).
     */
    fun validateTagOperation(
        tag: Tag,
        change: SyncChange,
    ) {
        val typedCapabilities = tag.capabilities
        // The lookup uses both source and list kind. A null result means the kind is unknown for
        // this source, and that fails before the change is inspected, even for Rename or Delete.
        val definition = PlatformListCatalog.findDefinition(
            tag.source.source,
            tag.platformListKind,
        ) ?: throw SyncArgumentException("Unknown list kind ${tag.platformListKind} for ${tag.source.source.type}")
        val listCapabilities = definition.defaultCapabilities
        when (change) {
            is SyncChange.Create -> {
                // The definition alone decides creation. The tag's capabilities only matter when
                // the new list starts with tracks.
                if (!definition.isCreationTarget) {
                    throw SyncArgumentException("List kind ${tag.platformListKind} is not a creation target")
                }
                if (change.adds.isNotEmpty()) {
                    requireCapability(tag, typedCapabilities.canAddTracks, listCapabilities.canAddTracks, "adding tracks")
                }
            }
            is SyncChange.Rename -> requireCapability(
                tag,
                typedCapabilities.canRenameAtSource,
                listCapabilities.canRenameAtSource,
                "rename",
            )
            is SyncChange.Delete -> requireCapability(
                tag,
                typedCapabilities.canDeleteAtSource,
                listCapabilities.canDeleteAtSource,
                "deletion",
            )
            is SyncChange.Modification -> {
                if (change.adds.isNotEmpty()) {
                    requireCapability(tag, typedCapabilities.canAddTracks, listCapabilities.canAddTracks, "adding tracks")
                }
                if (change.removes.isNotEmpty()) {
                    requireCapability(tag, typedCapabilities.canRemoveTracks, listCapabilities.canRemoveTracks, "removing tracks")
                }
                // Moves need both order and reorder support. Ordered membership is checked first,
                // so an unordered list reports that failure instead of reordering.
                if (change.moves.isNotEmpty()) {
                    requireCapability(tag, typedCapabilities.hasOrder, listCapabilities.hasOrder, "ordered membership")
                    requireCapability(tag, typedCapabilities.canReorder, listCapabilities.canReorder, "reordering")
                }
            }
        }
    }

    private fun requireCapability(
        tag: Tag,
        enabledByTag: Boolean,
        enabledByPlatform: Boolean,
        operation: String,
    ) {
        // Either side being false is enough to fail, so a tag can narrow what the platform allows
        // but never widen it.
        if (!enabledByTag || !enabledByPlatform) {
            throw SyncArgumentException(
                "List ${tag.source.source.type}:${tag.source.id} (${tag.platformListKind}) does not support $operation",
            )
        }
    }
}
