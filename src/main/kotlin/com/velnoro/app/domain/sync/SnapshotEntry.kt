/*
 * Wraps a snapshot item with a private nullable base index and a mutable selection flag that
 * starts false.
 */
package com.velnoro.app.domain.sync

internal class SnapshotEntry(
    val item: SnapshotItem,
    private val baseIndex: Int?,
) {
    var selected = false
}
