/*
 * Converts one Rekordbox track row into the shared SourcedTrack model, resolving artwork paths,
 * album data and metadata sources along the way. mapToTrack is the single entry point: it derives
 * an artwork path from the database location, turns a parseable dateAdded into a Collection
 * playlist position with a matching tag, then maps zero or blank fields to null. getMetaSources
 * picks a metadata source for the file path from the supplied rules.
 */
package com.velnoro.platform.rekordbox

import com.velnoro.djlibrary.domain.core.AlbumInfo
import com.velnoro.djlibrary.domain.core.AlbumSource
import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.Genre
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.PlaylistPosition
import com.velnoro.djlibrary.domain.core.PositionEntry
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.djlibrary.domain.core.TrackColor
import com.velnoro.djlibrary.domain.core.TrackInfo
import com.velnoro.djlibrary.domain.core.TrackSource

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Intermediate model for a track read from a Rekordbox master.db.
 * Tags and playlist positions are passed in and attached in [mapToTrack].
 */
@Serializable
data class RekordboxTrack(
    val id: String = "",
    val title: String = "",
    val artists: List<String> = emptyList(),
    val album: String? = "",
    val bpm: Float = 0f,
    val key: String? = "",
    val genre: String? = "",
    val duration: Int = 0,
    val label: String? = "",
    val comments: String? = "",
    val starRating: Int = 0,
    val filePath: String? = "",
    val imagePathRelative: String? = null,
    val dateAdded: String? = null,
    val colorId: Int? = null,
) {
    /**
     * Caller-supplied tags and positions are returned unchanged except for the Collection entries
     * appended when dateAdded parses.
     */
    fun mapToTrack(
        tags: List<Tag>,
        positions: List<PlaylistPosition>,
        dbPath: String?,
        rekordbox: Source.Rekordbox,
        rules: List<MetaSourceRule>,
    ): SourcedTrack {
        // Artwork is stored under "share" next to master.db
        val imagePath = if (!imagePathRelative.isNullOrBlank() && !dbPath.isNullOrBlank()) {
            // Backslashes become forward slashes, so a Windows path such as C:\rb\master.db gives
            // root C:/rb and artwork C:/rb/share/ plus the relative path.
            val normalized = dbPath.replace("\\", "/")
            // A dbPath that does not end in /master.db is treated as the folder itself.
            val root = if (normalized.endsWith("/master.db")) normalized.substringBeforeLast("/") else normalized
            (root.removeSuffix("/") + "/share/" + imagePathRelative).replace("//", "/")
        } else null

        // Any non-null album, even a blank one, gets an AlbumInfo, while albumSource below
        // requires a non-blank name.
        val albumInfo = album?.let {
            AlbumInfo(name = it, albumCover = imagePath?.let { path -> ImageItem.FileItem(path) })
        }

        // dateAdded must split on whitespace into date, time and offset, which are joined as
        // dateTtimeoffset for Instant.parse.
        val positionTag = dateAdded?.let { rawDate ->
            val parts = rawDate.trim().split("\\s+".toRegex())
            // Fewer than three parts, or a parse failure caught by runCatching, yields null, so no
            // Collection entry is added.
            if (parts.size >= 3) runCatching {
                // Parts beyond the third are ignored.
                val instant = Instant.parse("${parts[0]}T${parts[1]}${parts[2]}")
                // The track sits at position 0 of the Collection list, with its addedAt set to the
                // parsed instant.
                PlaylistPosition(
                    playlistTagSource = rekordbox,
                    playlistTagId = "Collection",
                    positions = listOf(PositionEntry(trackIdAtSource = id, position = 0, addedAt = instant)),
                )
            }.getOrNull() else null
        }

        // The Collection tag is only needed when a Collection position exists.
        val allTags = if (positionTag != null) {
            val col = Tag(
                source = TagSource.Active(rekordbox, "Collection"),
                name = "Collection",
                type = TagType.Collection,
                null,
                platformListKind = PlatformListKinds.rekordboxCollection,
            )
            // A tag with id Collection is not added a second time if the caller already passed
            // one.
            if (tags.none { it.id == "Collection" }) tags + col else tags
        } else tags

        val allPositions = if (positionTag != null) positions + positionTag else positions

        // Zero numbers and blank strings map to null, so an unset bpm of 0 never becomes a real
        // value.
        return SourcedTrack(
            rootSource = TrackSource(
                source = rekordbox,
                idAtSource = id,
                albumIdAtSource = album,
            ),
            trackInfo = TrackInfo(
                title = title,
                artists = artists.map(::Artist),
                bpm = if (bpm != 0f) bpm else null,
                key = key.orEmpty().takeIf { it.isNotBlank() },
                genres = genre?.takeIf { it.isNotBlank() }?.let { listOf(Genre(it)) } ?: emptyList(),
                releaseDate = null,
                recordLabel = label.orEmpty().takeIf { it.isNotBlank() },
                duration = if (duration != 0) duration else null,
                starRating = if (starRating != 0) starRating else null,
                comments = comments.orEmpty().takeIf { it.isNotBlank() },
                color = colorId?.let { TrackColor(id = it, name = "") },
            ),
            tagsAtSource = allTags,
            playlistPositions = allPositions,
            metaSources = getMetaSources(filePath, rules, album),
            albumSource = album?.takeIf { it.isNotBlank() }?.let { AlbumSource(source = rekordbox, idAtSource = it) },
            albumInfo = albumInfo
        )
    }

    /**
     * The first rule whose matches accepts the path wins, and the path itself becomes the source
     * id.
     */
    private fun getMetaSources(
        filePath: String?,
        rules: List<MetaSourceRule>,
        album: String?
    ): List<TrackSource> {
        // A null filePath or no matching rule gives an empty list.
        return filePath?.let { path ->
            val rule = rules.find { it.matches(path) }
                ?: return emptyList()
            listOf(TrackSource(rule.source, path, album))
        }.orEmpty()
    }
}
