package com.velnoro.app.domain.sync

/** Whether the tangle side wins when both sides changed the same item. */
data class MergePolicy(val tangleWinsOnConflict: Boolean = true)
