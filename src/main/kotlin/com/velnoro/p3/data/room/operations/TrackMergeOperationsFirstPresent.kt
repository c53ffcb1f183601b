/*
 * Wraps a selector and returns whatever it yields, null included, with no blank check on strings.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

class TrackMergeOperationsFirstPresent(private val selector: (SourceTrackEntity) -> Any?) : (SourceTrackEntity) -> Any? {
    override operator fun invoke(entity: SourceTrackEntity): Any? = selector(entity)
}
