package com.velnoro.p3.domain.sync.connect

import com.velnoro.djlibrary.domain.core.SourceType

/** A source that could be connected, with the identity it would be linked to. */
data class ConnectionCandidate(
    val type: SourceType,
    val identity: ConnectionIdentity,
    /** The candidate's track ids, or null when unknown. */
    val trackIds: Set<String>? = null,
    /** How many lists the candidate has, or null when unknown. */
    val listCount: Int? = null,
)
