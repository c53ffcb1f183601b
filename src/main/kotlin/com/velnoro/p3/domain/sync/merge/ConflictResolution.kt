/*
 * A conflict is settled by keeping either the Platform or the Tangle version.
 */
package com.velnoro.p3.domain.sync.merge

sealed class ConflictResolution {
    data object KeepPlatform : ConflictResolution()
    data object KeepTangle : ConflictResolution()
}
