/*
 * Sealed configuration type; its single variant holds defaulted topN and minOverlap values.
 */
package com.velnoro.p3.domain.graph

sealed interface NetworkConfig {
    data class FullNetworkLazy(
        val topN: Int = 15_000,
        val minOverlap: Int = 1,
    ) : NetworkConfig
}
