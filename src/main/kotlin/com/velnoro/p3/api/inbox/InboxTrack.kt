/*
 * Holds one track's serializable metadata: credits, disc position, duration, external identifiers,
 * attached media and copies, and a flag marking its media as restricted.
 */
package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

/**
 * Only ref and title lack defaults, so decoding needs them; absent fields become null, an empty
 * list or false.
 */
@Serializable
data class InboxTrack(
    val ref: String,
    val title: String,
    val artists: List<InboxCredit> = emptyList(),
    val composers: List<String> = emptyList(),
    val number: Int? = null,
    val disc: Int? = null,
    val durationMs: Long? = null,
    val pageUrl: String? = null,
    /** ISRC of the recording, if known. */
    val isrc: String? = null,
    /** MusicBrainz recording id, if known. */
    val musicbrainzId: String? = null,
    val media: List<InboxMedia> = emptyList(),
    val copies: List<InboxCopy> = emptyList(),
    val mediaRestricted: Boolean = false,
)
