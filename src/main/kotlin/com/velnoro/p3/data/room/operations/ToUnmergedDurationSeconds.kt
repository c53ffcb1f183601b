/*
 * Function object returning a source track's durationSeconds unchanged, typed as Any?.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

class ToUnmergedDurationSeconds : (SourceTrackEntity) -> Any? {
    override operator fun invoke(fanOutEntity: SourceTrackEntity): Any? = fanOutEntity.durationSeconds
}
