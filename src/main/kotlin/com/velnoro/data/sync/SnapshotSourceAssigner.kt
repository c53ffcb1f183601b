/*
 * Rebuilds a tag snapshot so it carries a Source made from a stored source type, and runs every
 * item through normalizeItem. attachSource always builds that Source with id 0 and no name or
 * location, so variants that take those get empty strings. toSource is the single mapping from
 * entity constants to Source variants.
 */
package com.velnoro.data.sync

import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.app.domain.sync.TagSnapshot

object SnapshotSourceAssigner {
    fun attachSource(snapshot: TagSnapshot, sourceEntity: SourceTypeEntity): TagSnapshot {
        val source = toSource(sourceEntity, 0L, null, null)
        // The copy keeps every other snapshot field; only the source and the items are replaced.
        return snapshot.copy(
            source = source,
            items = snapshot.items.map(::normalizeItem),
        )
    }

    // Items with a real id at the source get their two trailing fields cleared.
    fun normalizeItem(item: SnapshotItem): SnapshotItem {
        // A blank id, or one starting with "~", returns the item unchanged; any other id, such as
        // "123", triggers the clearing.
        if (!item.idAtSource.isBlank() && !item.idAtSource.startsWith("~")) {
            // This is a positional copy: the first four components are passed back unchanged, and
            // the fifth and sixth parameters are set to null.
            return item.copy(
                item.component1(),
                item.component2(),
                item.component3(),
                item.component4(),
                null,
                null,
            )
        }
        return item
    }

    /**
     * The when has no else branch, so each entity constant needs its own case here.
     */
    fun toSource(sourceEntity: SourceTypeEntity, id: Long, name: String?, location: String?): Source = when (sourceEntity) {
        SourceTypeEntity.Tangle -> Source.Tangle(id)
        SourceTypeEntity.Rekordbox -> Source.Rekordbox(id)
        SourceTypeEntity.Soundcloud -> Source.Soundcloud(id)
        SourceTypeEntity.Spotify -> Source.Spotify(id)
        SourceTypeEntity.Tidal -> Source.Tidal(id)
        SourceTypeEntity.YouTube -> Source.YouTube(id)
        SourceTypeEntity.Bandcamp -> Source.Bandcamp(id)
        SourceTypeEntity.AppleMusic -> Source.AppleMusic(id)
        SourceTypeEntity.Vinyl -> Source.Vinyl(id)
        SourceTypeEntity.RekordboxSoundcloud -> Source.RekordboxSoundcloud(id)
        SourceTypeEntity.RekordboxTidal -> Source.RekordboxTidal(id)
        SourceTypeEntity.RekordboxBeatport -> Source.RekordboxBeatport(id)
        SourceTypeEntity.RekordboxBeatsource -> Source.RekordboxBeatsource(id)
        SourceTypeEntity.Discogs -> Source.Discogs(id)
        // Where a variant takes a name or location, a null argument becomes an empty string; Web
        // takes only the name.
        SourceTypeEntity.SpotifyCsv -> Source.SpotifyCsv(id, name ?: "", location ?: "")
        SourceTypeEntity.LocalFolder -> Source.File.LocalFolder(id, name ?: "", location ?: "")
        SourceTypeEntity.ExternalHarddrive -> Source.File.ExternalHarddrive(id, name ?: "", location ?: "")
        SourceTypeEntity.USB -> Source.File.USB(id, name ?: "", location ?: "")
        SourceTypeEntity.CD -> Source.File.CD(id, name ?: "", location ?: "")
        SourceTypeEntity.RekordboxFile -> Source.File.RekordboxFile(id, name ?: "", location ?: "")
        SourceTypeEntity.ITunes -> Source.ITunes(id)
        SourceTypeEntity.ITunesFile -> Source.File.ITunesFile(id, name ?: "", location ?: "")
        SourceTypeEntity.OpenSubsonic -> Source.OpenSubsonic(id, name ?: "", location ?: "")
        SourceTypeEntity.Web -> Source.Web(id, name ?: "")
    }
}
