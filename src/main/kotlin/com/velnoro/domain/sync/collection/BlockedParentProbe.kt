/*
 * Carries entity records and terminal references, each defaulting to an empty list.
 */
package com.velnoro.domain.sync.collection

import com.velnoro.p3.api.sync.EntityRecord

data class BlockedParentProbe(
    val records: List<EntityRecord> = emptyList(),
    val terminalRefs: List<EntityRef> = emptyList()
)
