/*
 * A serializable playlist record; when decoding, a missing kind becomes User and missing track IDs
 * become an empty list.
 */
package com.velnoro.platform.itunes

import kotlinx.serialization.Serializable

@Serializable
data class ITunesPlaylist(
    val persistentId: String,
    val name: String,
    val distinguishedKind: ITunesDistinguishedKind = ITunesDistinguishedKind.User,
    val trackPersistentIds: List<String> = emptyList(),
)
