/*
 * Declares a suspending check that reports whether any tracks are available.
 */
package com.velnoro.domain.sync.collection

interface ReachabilityProbe {
    suspend fun hasTracks(): Boolean
}
