/*
 * Serializable summary of a shared list, holding its identity, version, role, member and item
 * counts, and kind.
 */
package com.velnoro.p3.api.sharedplaylist

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input when decoding.
 */
@Serializable
data class SharedPlaylistSummary(
    val id: String,
    val name: String,
    val version: Long,
    val role: SharedPlaylistRole,
    val ownerName: String? = null,
    val memberCount: Int,
    val itemCount: Int,
    val kind: SharedListKind = SharedListKind.PLAYLIST,
    val ownerListRef: String? = null,
)
