package com.velnoro.domain.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedListKind
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistMember
import com.velnoro.p3.api.sharedplaylist.SharedPlaylistRole
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag
import kotlinx.serialization.Serializable

/**
 * The local per-playlist collaboration state.
 */
@Serializable
data class SharedPlaylistLocalState(
    /** The collaboration playlist id. */
    val playlistId: String,
    /** Which account owns this state. */
    val accountUserId: String,
    /** The playlist's display name. */
    val name: String,
    val role: SharedPlaylistRole,
    /** The membership version at the last merge. */
    val version: Long,
    /** The invite link for this playlist. */
    val inviteUrl: String,
    /** The last-observed membership. */
    val members: List<SharedPlaylistMember> = emptyList(),
    /** The item ids at the last sync, the base of the three-way merge. */
    val baseItemIds: List<String> = emptyList(),
    val kind: SharedListKind = SharedListKind.PLAYLIST,
    /** The three-way base keyed by item ref, mapped to local track ids. */
    val baseTrackIds: Map<String, Long> = emptyMap(),
    /** Local row → refs of items attached to that row. */
    val attachedRefs: Map<String, List<String>> = emptyMap(),
    /** Local row → refs of items whose ops were rejected. */
    val rejectedRefs: Map<String, List<String>> = emptyMap(),
    /** The tag this collaboration is bound to, as an encoded tag key; null when there is
     *  no local binding. */
    val ownerListRef: String? = null,
    val localSourceId: Long? = null,
    val collaborative: Boolean = true,
    val canEdit: Boolean = true,
    val collaborationUrl: String? = null,
    val baseRowTrackIds: List<Long> = emptyList(),
    val representativeCopies: Map<Long, Int> = emptyMap(),
) {
    /** Matches by the decoded owner-list ref; without one, a Tangle tag whose id is the
     *  playlist id. */
    fun isBoundTo(tag: Tag): Boolean {
        // With no ownerListRef, the tag counts as bound only when it is a Tangle tag whose id
        // equals playlistId, so a local tag with the same id never matches.
        val ownerRef = ownerListRef?.let { TagKeyCodec.decodeTag(it) }
            ?: return tag.source.source.type == SourceType.Tangle && tag.id == playlistId
        // The decoded ref pairs a source type (first) with a tag id (second). Both must match, so
        // tags that share an id across different sources stay distinct.
        return tag.source.source.type == ownerRef.first && tag.id == ownerRef.second
    }

}
