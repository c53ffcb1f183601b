/*
 * True when a Modification has any add, remove or move; all three empty means no change.
 */
package com.velnoro.p3.domain.sync.merge

import com.velnoro.app.domain.sync.SyncChange

fun hasChanges(change: SyncChange.Modification) = containsChanges(change)

private fun containsChanges(change: SyncChange.Modification): Boolean =
    change.adds.isNotEmpty() || change.removes.isNotEmpty() || change.moves.isNotEmpty()
