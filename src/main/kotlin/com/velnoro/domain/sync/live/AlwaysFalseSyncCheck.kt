/*
 * Sync check that ignores all state and always reports false.
 */
package com.velnoro.domain.sync.live

internal class AlwaysFalseSyncCheck {
    suspend operator fun invoke(): Boolean = false
}
