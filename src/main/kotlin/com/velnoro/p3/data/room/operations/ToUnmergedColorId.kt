/*
 * Function object that returns a source track's colorId unchanged, typed as Any?.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

class ToUnmergedColorId : (SourceTrackEntity) -> Any? {
    override operator fun invoke(fanOutEntity: SourceTrackEntity): Any? = fanOutEntity.colorId
}
