package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.AlbumSourceEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity
import kotlin.jvm.internal.Ref

/**
 * Builds the upgrade step: folds [copy] into [twin] when there is one, otherwise rekeys
 * [copy] to [newId]; then upgrades the album source when [albumId] is set and non-zero.
 */
internal inline fun BandcampCopyRekeyOperations.upgradeBlock(
    overrideAfter: Ref.ObjectRef<VisibilityOverrideEntity?>,
    twin: SourceTrackEntity?,
    copy: SourceTrackEntity,
    newId: String,
    albumChange: Ref.ObjectRef<Pair<AlbumSourceEntity, AlbumSourceEntity>?>,
    albumId: Long?,
): suspend () -> Unit = {
    overrideAfter.element = if (twin == null) rekeyInPlace(copy, newId) else foldInto(copy, twin)
    val groupAlbumId = twin?.albumId ?: copy.albumId
    albumChange.element = if (albumId != null && albumId != 0L)
        upgradeAlbumSource(groupAlbumId, copy.sourceId, albumId.toString())
    else null
}
