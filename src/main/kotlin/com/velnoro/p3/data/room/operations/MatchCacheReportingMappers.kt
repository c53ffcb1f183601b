/*
 * Builds match-cache inputs from source data: identifiers from either a stored source row or a
 * domain track source, and metadata from a stored row. Each identifier mapper returns null unless
 * its source type passes the same shareability check, and the metadata mapper returns null when
 * the row carries no metadata at all.
 */
package com.velnoro.p3.data.room.operations

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.p3.platform.matchcache.MergeTrackIdentifier
import com.velnoro.p3.platform.matchcache.TrackMetadata
import kotlinx.serialization.json.Json

/**
 * Converts the stored source type to its domain form first, so stored rows and domain sources are
 * checked against the same list; idAtSource is passed through without a blank check.
 */
internal fun SourceTrackEntity.toMergeTrackIdentifierOrNull(): MergeTrackIdentifier? {
    val domainSource = sourceType.toDomain()
    if (!domainSource.isShareableMatchCacheSource()) return null

    return MergeTrackIdentifier(
        sourceType = domainSource,
        sourceTrackId = idAtSource,
    )
}

internal fun TrackSource.toMergeTrackIdentifierOrNull(): MergeTrackIdentifier? {
    if (!source.type.isShareableMatchCacheSource()) return null
    return MergeTrackIdentifier(
        sourceType = source.type,
        sourceTrackId = idAtSource,
    )
}

internal fun SourceTrackEntity.toTrackMetadataOrNull(): TrackMetadata? {
    // One non-blank text field or one non-null value is enough; for example, a row with only bpm
    // set still yields metadata, with an empty artists list.
    val hasMetadata = !title.isNullOrBlank() ||
        !artistsJson.isNullOrBlank() ||
        !albumName.isNullOrBlank() ||
        durationSeconds != null ||
        bpm != null ||
        !keyNote.isNullOrBlank() ||
        releaseDate != null ||
        !label.isNullOrBlank()
    if (!hasMetadata) return null

    return TrackMetadata(
        title = title,
        artists = artistsJson.decodeArtistsJson(),
        album = albumName,
        durationSeconds = durationSeconds?.toLong(),
        bpm = bpm,
        key = keyNote,
        releaseDate = releaseDate?.toString(),
        recordLabel = label,
    )
}

private fun String?.decodeArtistsJson(): List<String> {
    if (isNullOrBlank()) return emptyList()
    // Malformed JSON, or JSON that is not a list of strings, gives an empty list instead of an
    // exception.
    return runCatching { Json.decodeFromString<List<String>>(this) }.getOrDefault(emptyList())
}

/**
 * True for a source whose identities this cache can share — catalog sources,
 * as opposed to local, file-based and physical sources.
 */
internal fun SourceType.isShareableMatchCacheSource(): Boolean = when (this) {
    SourceType.Soundcloud,
    SourceType.Spotify,
    SourceType.Tidal,
    SourceType.YouTube,
    SourceType.Bandcamp,
    SourceType.Discogs,
    SourceType.AppleMusic,
    -> true

    // The when has no else branch, so adding a SourceType constant fails compilation here until it
    // is placed in one of the two lists.
    SourceType.Tangle,
    SourceType.Rekordbox,
    SourceType.SpotifyCsv,
    SourceType.OpenSubsonic,
    SourceType.Web,
    SourceType.Vinyl,
    SourceType.LocalFolder,
    SourceType.ExternalHarddrive,
    SourceType.USB,
    SourceType.CD,
    SourceType.RekordboxFile,
    SourceType.ITunes,
    SourceType.ITunesFile,
    SourceType.RekordboxSoundcloud,
    SourceType.RekordboxTidal,
    SourceType.RekordboxBeatport,
    SourceType.RekordboxBeatsource,
    -> false
}
