/*
 * Rebuilds a domain Source from a stored source-instance row by matching the row's type name to
 * the domain SourceType and choosing the matching variant. The class holds no state, so one
 * instance can be shared. The entity's name and rootPath columns mean different things per
 * variant: display name and root for CSV and file sources, username and server URL for
 * OpenSubsonic, host for Web. Default tag ids are not read from the entity; the caller supplies
 * them.
 */
package com.velnoro.p3.data.room.mappers

import com.velnoro.djlibrary.domain.core.DefaultTagId
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.data.room.entities.SourceInstanceEntity

/**
 * Maps a [SourceInstanceEntity] to its `com.velnoro.djlibrary.domain.core.Source` counterpart.
 * Local-file variants also take [defaultTagIds]. Returns `null` for an
 * unknown type or a file source without a name.
 */
class SourceInstanceMapper {
    fun toDomain(
        entity: SourceInstanceEntity,
        defaultTagIds: List<DefaultTagId> = emptyList(),
    ): Source? {
        // Types are matched by enum constant name, so an entity type with no same-named SourceType
        // makes valueOf throw, which is caught here and turned into null instead of failing the
        // load.
        val type = runCatching { SourceType.valueOf(entity.type.name) }.getOrNull() ?: return null
        // This when is used as an expression and has no else branch, so adding a SourceType
        // constant stops compilation until a branch is written for it.
        return when (type) {
            // Service variants keep only the id; the row's name, rootPath and any passed
            // defaultTagIds are ignored.
            SourceType.Tangle -> Source.Tangle(id = entity.id)
            SourceType.Rekordbox -> Source.Rekordbox(id = entity.id)
            SourceType.Soundcloud -> Source.Soundcloud(id = entity.id)
            SourceType.Spotify -> Source.Spotify(id = entity.id)
            SourceType.YouTube -> Source.YouTube(id = entity.id)
            SourceType.Bandcamp -> Source.Bandcamp(id = entity.id)
            SourceType.Discogs -> Source.Discogs(id = entity.id)
            SourceType.AppleMusic -> Source.AppleMusic(id = entity.id)
            SourceType.Vinyl -> Source.Vinyl(id = entity.id)
            SourceType.RekordboxSoundcloud -> Source.RekordboxSoundcloud(id = entity.id)
            SourceType.RekordboxTidal -> Source.RekordboxTidal(id = entity.id)
            SourceType.RekordboxBeatport -> Source.RekordboxBeatport(id = entity.id)
            SourceType.RekordboxBeatsource -> Source.RekordboxBeatsource(id = entity.id)
            SourceType.Tidal -> Source.Tidal(id = entity.id)
            // A null name falls back to the fixed label "Spotify(csv)", while a null rootPath is
            // passed through unchanged.
            SourceType.SpotifyCsv -> Source.SpotifyCsv(
                id = entity.id,
                name = entity.name ?: "Spotify(csv)",
                rootPath = entity.rootPath,
            )
            // Null name or rootPath become empty strings, so such a row still maps rather than
            // returning null.
            SourceType.OpenSubsonic -> Source.OpenSubsonic(
                id = entity.id,
                username = entity.name.orEmpty(),
                serverUrl = entity.rootPath.orEmpty(),
            )
            SourceType.Web -> Source.Web(
                id = entity.id,
                host = entity.name.orEmpty(),
            )
            SourceType.LocalFolder -> Source.File.LocalFolder(
                id = entity.id,
                name = entity.name ?: return null,
                rootPath = entity.rootPath ?: "",
                defaultTagIds = defaultTagIds,
            )
            SourceType.ExternalHarddrive -> Source.File.ExternalHarddrive(
                id = entity.id,
                name = entity.name ?: return null,
                rootPath = entity.rootPath ?: "",
                defaultTagIds = defaultTagIds,
            )
            SourceType.USB -> Source.File.USB(
                id = entity.id,
                name = entity.name ?: return null,
                rootPath = entity.rootPath ?: "",
                defaultTagIds = defaultTagIds,
            )
            SourceType.CD -> Source.File.CD(
                id = entity.id,
                name = entity.name ?: return null,
                rootPath = entity.rootPath ?: "",
                defaultTagIds = defaultTagIds,
            )
            SourceType.RekordboxFile -> Source.File.RekordboxFile(
                id = entity.id,
                name = entity.name ?: return null,
                rootPath = entity.rootPath ?: "",
                defaultTagIds = defaultTagIds,
            )
            // ITunes is an id-only service variant, unlike ITunesFile below, which needs a name
            // like the other file sources.
            SourceType.ITunes -> Source.ITunes(id = entity.id)
            SourceType.ITunesFile -> Source.File.ITunesFile(
                id = entity.id,
                name = entity.name ?: return null,
                rootPath = entity.rootPath ?: "",
                defaultTagIds = defaultTagIds,
            )
        }
    }
}
