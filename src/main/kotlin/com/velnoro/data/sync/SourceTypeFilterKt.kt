package com.velnoro.data.sync

import com.velnoro.p3.data.room.entities.SourceTypeEntity

/** Removes and returns the first element, or returns null if the list is empty. */
internal fun <T> takeFirstOrNull(list: MutableList<T>): T? =
    if (list.isEmpty()) null else list.removeAt(0)

internal object EntityStorePolicies {
/** Source types replicated to sync peers; others stay local-only. */
internal fun isSyncableSourceType(type: SourceTypeEntity): Boolean = type in setOf(
    SourceTypeEntity.Tangle,
    SourceTypeEntity.Rekordbox,
    SourceTypeEntity.Soundcloud,
    SourceTypeEntity.Spotify,
    SourceTypeEntity.Tidal,
    SourceTypeEntity.YouTube,
    SourceTypeEntity.Bandcamp,
    SourceTypeEntity.Discogs,
    SourceTypeEntity.AppleMusic,
    SourceTypeEntity.Vinyl,
    SourceTypeEntity.RekordboxFile,
    SourceTypeEntity.RekordboxSoundcloud,
    SourceTypeEntity.RekordboxTidal,
    SourceTypeEntity.ITunes,
    SourceTypeEntity.ITunesFile,
)
}
