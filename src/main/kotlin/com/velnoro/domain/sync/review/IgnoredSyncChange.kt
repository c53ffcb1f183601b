/*
 * Describes a rule for ignoring sync changes in one list at a source, optionally narrowed by side,
 * kind and track, where null criteria act as wildcards. matches checks one change key against the
 * rule, ignoresWholeList checks whether an entire list side is hidden, and create builds an exact
 * rule from a key.
 */
package com.velnoro.domain.sync.review

import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.Serializable

@Serializable
data class IgnoredSyncChange(
    val sourceType: SourceType,
    val tagIdAtSource: String,
    val side: SyncChangeSide? = null,
    val kind: SyncChangeKind? = null,
    val trackIdAtSource: String? = null,
    val listName: String? = null,
    val trackTitle: String? = null,
    val artistName: String? = null,
    val ignoredAtEpochMillis: Long? = null,
) {
    // Unset criteria appear as "*" wildcards in the id.
    val id: String
        get() = listOf(
            sourceType.name,
            tagIdAtSource,
            side?.name ?: "*",
            kind?.name ?: "*",
            trackIdAtSource ?: "*",
        ).joinToString("|")

    val isWholeList: Boolean
        get() = trackIdAtSource == null

    /**
     * Null criteria accept any key value, so a rule with only side set ignores every kind and
     * track of that list on that side.
     */
    fun matches(sourceType: SourceType, key: SyncChangeKey): Boolean {
        return this.sourceType == sourceType &&
            tagIdAtSource == key.tagIdAtSource &&
            (side == null || side == key.side) &&
            (kind == null || kind == key.kind) &&
            (trackIdAtSource == null || trackIdAtSource == key.trackIdAtSource)
    }

    /**
     * Requires both track id and kind to be null, so a rule for one track or one kind never hides
     * the whole list.
     */
    fun ignoresWholeList(sourceType: SourceType, tagIdAtSource: String, side: SyncChangeSide): Boolean {
        return this.sourceType == sourceType &&
            this.tagIdAtSource == tagIdAtSource &&
            isWholeList &&
            kind == null &&
            (this.side == null || this.side == side)
    }

    companion object {
        /**
         * Copies every criterion from the key; the display fields and timestamp take no part in
         * matching or the id.
         */
        fun create(
            sourceType: SourceType,
            key: SyncChangeKey,
            listName: String?,
            trackTitle: String?,
            artistName: String?,
            ignoredAtEpochMillis: Long?,
        ): IgnoredSyncChange {
            return IgnoredSyncChange(
                sourceType = sourceType,
                tagIdAtSource = key.tagIdAtSource,
                side = key.side,
                kind = key.kind,
                trackIdAtSource = key.trackIdAtSource,
                listName = listName,
                trackTitle = trackTitle,
                artistName = artistName,
                ignoredAtEpochMillis = ignoredAtEpochMillis,
            )
        }
    }
}
