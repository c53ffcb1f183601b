/*
 * Function object that returns a source track's bpm as it is, typed Any?.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

class ToUnmergedBpm : (SourceTrackEntity) -> Any? {
    override operator fun invoke(fanOutEntity: SourceTrackEntity): Any? = fanOutEntity.bpm
}
