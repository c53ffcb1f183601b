package com.velnoro.p3.api.inbox

import kotlinx.serialization.Serializable

/**
 * One item that has arrived in the user's inbox through a follow.
 *
 * `id`, `followId`, `kind`, `title`, `publisherName`, `format`, `arrivedAtMs`
 * and `state` are required. Every other field may be missing from the payload
 * and then falls back to `null`, an empty list or `false`.
 *
 * `stateChangedAtMs` records when `state` last changed. `backCatalogue` marks
 * an item from the follow's back catalogue. `upc` and `musicbrainzId` are
 * optional catalogue identifiers.
 */
@Serializable
data class InboxEntry(
    val id: String,
    val followId: String,
    val kind: String,
    val title: String,
    val artists: List<InboxCredit> = emptyList(),
    val album: String? = null,
    val label: String? = null,
    val releaseDate: String? = null,
    val artworkUrl: String? = null,
    val genres: List<String> = emptyList(),
    val pageUrl: String? = null,
    val publisherName: String,
    val format: String,
    val publishedAtMs: Long? = null,
    val arrivedAtMs: Long,
    val state: String,
    val stateChangedAtMs: Long? = null,
    val backCatalogue: Boolean = false,
    val copies: List<InboxCopy> = emptyList(),
    val tracks: List<InboxTrack> = emptyList(),
    val upc: String? = null,
    val musicbrainzId: String? = null,
)
