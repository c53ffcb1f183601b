package com.velnoro.domain.sync.collection

import com.velnoro.p3.data.room.entities.SourceTypeEntity

object SourceTypeRules {
    /**
     * Only the listed source types count as local; any other type, including ones added later to
     * the enum, returns false.
     */
    fun isLocalSource(sourceType: SourceTypeEntity): Boolean = sourceType in setOf(
        SourceTypeEntity.LocalFolder,
        SourceTypeEntity.ExternalHarddrive,
        SourceTypeEntity.USB,
        SourceTypeEntity.CD,
        SourceTypeEntity.Vinyl,
        SourceTypeEntity.Rekordbox,
        SourceTypeEntity.RekordboxFile,
        SourceTypeEntity.RekordboxSoundcloud,
        SourceTypeEntity.RekordboxTidal,
        SourceTypeEntity.Tangle,
    )
}
