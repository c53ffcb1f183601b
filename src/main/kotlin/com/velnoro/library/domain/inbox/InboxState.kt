/*
 * Holds the inbox's data and status flags as one immutable value; every field has a default, so
 * InboxState() has empty collections, null timestamp and handle, and all flags false.
 */
package com.velnoro.library.domain.inbox

import com.velnoro.p3.api.inbox.InboxEntry
import com.velnoro.p3.api.inbox.InboxFollow
import com.velnoro.p3.api.inbox.InboxHandle

data class InboxState(
    val follows: List<InboxFollow> = emptyList(),
    val entries: List<InboxEntry> = emptyList(),
    val alreadyYours: Set<String> = emptySet(),
    val matches: Map<String, InboxEntryMatch> = emptyMap(),
    val keeping: Set<String> = emptySet(),
    val checkedAtMs: Long? = null,
    val handle: InboxHandle? = null,
    val handleHost: String? = null,
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val offline: Boolean = false,
    val unavailable: InboxUnavailable? = null,
)
