/*
 * Function object returning a source track's releaseDate as it is, typed Any?.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity

class ToUnmergedReleaseDate : (SourceTrackEntity) -> Any? {
    override operator fun invoke(fanOutEntity: SourceTrackEntity): Any? = fanOutEntity.releaseDate
}
