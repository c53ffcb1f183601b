/*
 * Serializable record of a shared list's identity, owner, member and item counts, and flags.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

/**
 * Decoding requires playlistId, name, memberCount and itemCount; properties with defaults may be
 * absent.
 */
@Serializable
data class SharedPlaylistInvitePreview(
    val playlistId: String,
    val name: String,
    val ownerName: String? = null,
    val memberCount: Int,
    val itemCount: Int,
    val alreadyMember: Boolean = false,
    val kind: SharedListKind = SharedListKind.PLAYLIST,
    val collaborative: Boolean = false
)
