/*
 * Three results of applying a change: applied, rejected by LWW, or deferred with the missing
 * references.
 */
package com.velnoro.domain.sync.collection

sealed class ApplyOutcome {
    data object Applied : ApplyOutcome()
    data object RejectedByLww : ApplyOutcome()
    data class Deferred(
        val missingRefs: List<EntityRef> = emptyList()
    ) : ApplyOutcome()
}
