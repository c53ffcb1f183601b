package com.velnoro.domain.sync.live

/**
 * What a live sync should narrow to, when it can:
 * - [Everything] - no narrowing: just sync.
 * - [Paths] - narrow the sync to the given set of paths.
 */
sealed interface SyncScope {
    data object Everything : SyncScope
    data class Paths(val paths: Set<String>) : SyncScope

    /**
     * Union of two scopes. Two [Paths] combine their paths; anything involving [Everything]
     * widens back to [Everything].
     */
    fun merge(other: SyncScope): SyncScope = when {
        // For example, Paths{a} merged with Paths{b} gives Paths{a,b}. Merging is never narrower
        // than either input.
        this is Paths && other is Paths -> Paths(paths + other.paths)
        else -> Everything
    }
}
