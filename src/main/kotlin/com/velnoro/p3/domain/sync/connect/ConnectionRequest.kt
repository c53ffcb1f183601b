package com.velnoro.p3.domain.sync.connect

import com.velnoro.djlibrary.domain.core.SourceType

/**
 * A connect of [type] as [user]. [existingIds] are the incoming account's track ids, when known,
 * for the overlap check; [label] names the account in the prompt.
 */
data class ConnectionRequest(
    val type: SourceType,
    val user: ConnectedUser,
    val existingIds: Set<String>? = null,
    val label: String? = null,
)
