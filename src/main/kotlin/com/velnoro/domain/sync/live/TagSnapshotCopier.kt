/*
 * Builds copies of a snapshot in which some item fields are set to null, by calling each item's
 * copy with positional arguments. The first components are passed back unchanged. The public
 * functions only forward to the private ones. The snapshot's other fields come from its own copy.
 */
package com.velnoro.domain.sync.live

import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.TagSnapshot

/** A copy of [snapshot] whose items have their last field cleared. */
fun copyFull(snapshot: TagSnapshot): TagSnapshot = deepCopyFull(snapshot)

/** A copy of [snapshot] whose items have their last two fields cleared. */
fun copyPartial(snapshot: TagSnapshot): TagSnapshot = deepCopyPartial(snapshot)

/**
 * Passes the first five components back in order and null as the sixth argument.
 */
private fun deepCopyFull(snapshot: TagSnapshot): TagSnapshot =
    snapshot.copy(
        items =
            snapshot.items.map { item: SnapshotItem ->
                item.copy(
                    item.component1(),
                    item.component2(),
                    item.component3(),
                    item.component4(),
                    item.component5(),
                    null,
                )
            },
    )

/**
 * Keeps the first four components and nulls the fifth and sixth arguments.
 */
private fun deepCopyPartial(snapshot: TagSnapshot): TagSnapshot =
    snapshot.copy(
        items =
            snapshot.items.map { item: SnapshotItem ->
                item.copy(
                    item.component1(),
                    item.component2(),
                    item.component3(),
                    item.component4(),
                    null,
                    null,
                )
            },
    )
