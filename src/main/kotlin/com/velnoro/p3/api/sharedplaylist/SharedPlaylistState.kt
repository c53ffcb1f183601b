/*
 * Serializable snapshot of one shared playlist, holding its identity, version, the caller's role,
 * its members, items and removed item ids, plus list kind and collaboration settings.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so input without those keys still decodes.
 */
@Serializable
data class SharedPlaylistState(
    val id: String,
    val name: String,
    val version: Long,
    val role: SharedPlaylistRole,
    val inviteUrl: String,
    val members: List<SharedPlaylistMember>,
    val items: List<SharedPlaylistItem>,
    val removedItemIds: List<String> = emptyList(),
    val kind: SharedListKind = SharedListKind.PLAYLIST,
    val ownerListRef: String? = null,
    val collaborative: Boolean = true,
    val canEdit: Boolean = true,
    val collaborationUrl: String? = null,
)
