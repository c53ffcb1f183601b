package com.velnoro.p3.data.room.mappers

import com.velnoro.djlibrary.domain.core.Artist
import com.velnoro.djlibrary.domain.core.ImageItem
import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceTrack
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.SourcedTrack
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
import com.velnoro.domain.merge.normalizeText
import com.velnoro.p3.data.local.model.EntityMetadata
import com.velnoro.p3.data.local.model.MetadataEntityType
import com.velnoro.p3.data.room.entities.ImageEntity
import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.TagEntity
import com.velnoro.p3.data.room.entities.TagStatus
import com.velnoro.p3.data.room.entities.TrackArtistEntity
import com.velnoro.p3.data.room.entities.TrackEntity
import kotlinx.serialization.json.Json

// ── Tag ──────────────────────────────────────────────────────────────────────

fun Tag.toEntity(): TagEntity {
    // Flatten the TagSource sealed hierarchy into the entity's
    // `status` column + optional `pendingRename` payload.
    val status = when (source) {
        is TagSource.Active -> TagStatus.ACTIVE
        is TagSource.PendingCreation -> TagStatus.PENDING_CREATION
        is TagSource.PendingDeletion -> TagStatus.PENDING_DELETION
        is TagSource.PendingRename -> TagStatus.PENDING_RENAME
    }
    // Only a PendingRename source carries a previous name; every other status stores null, so this
    // column is non-null exactly when status is PENDING_RENAME.
    val pendingRename = (source as? TagSource.PendingRename)?.previousName
    return TagEntity(
        tagSource = source.source.type.toEntity(),
        sourceId = source.source.id,
        tagIdAtSource = source.id,
        name = name,
        previousName = pendingRename,
        type = type.toString(),
        comments = comments,
        status = status,
        linkGroupId = linkGroupId,
        parentFolderIdAtSource = parentFolderIdAtSource,
        platformListKind = platformListKind.value,
        visibility = visibility.name,
        canGetTracks = capabilities.canGetTracks,
        canAddTracks = capabilities.canAddTracks,
        canRemoveTracks = capabilities.canRemoveTracks,
        hasOrder = capabilities.hasOrder,
        canReorder = capabilities.canReorder,
        allowsDuplicateTracks = capabilities.allowsDuplicateTracks,
        canRenameAtSource = capabilities.canRenameAtSource,
        canDeleteAtSource = capabilities.canDeleteAtSource,
        canPlaceInFolder = capabilities.canPlaceInFolder,
    )
}

// ── Image ─────────────────────────────────────────────────────────────────────

/**
 * Project an [ImageItem] into an [ImageEntity]. File items are stored as
 * `"file"` with their local path, everything else as `"url"`; the remaining
 * columns keep their defaults.
 */
fun ImageItem.toEntity(): ImageEntity = ImageEntity(
    imageType = if (this is ImageItem.FileItem) "file" else "url",
    path = (this as? ImageItem.FileItem)?.path,
    url = (this as? ImageItem.UrlItem)?.url,
)

// ── TrackInfo ↔ TrackEntity ───────────────────────────────────────────────────

/**
 * Project a [SourcedTrack] into a [TrackEntity] insert payload. A non-blank
 * sync id override becomes the entity's `syncId`.
 */
fun SourcedTrack.toEntity(): TrackEntity = with(trackInfo) {
    // titleNormalized is derived from title in the same call, so every inserted row keeps the two
    // consistent.
    val entity = TrackEntity(
        title = title,
        bpm = bpm,
        keyNote = key,
        releaseDate = releaseDate,
        label = recordLabel,
        durationSeconds = duration,
        starRating = starRating,
        comments = comments,
        colorId = color?.id,
        titleNorm = normalizeText(title),
    )
    // The constructor above never sets syncId, so an override is applied with copy. A null,
    // empty or whitespace-only override keeps the entity's default; for example " " is ignored
    // while "abc" replaces it.
    syncIdOverride?.takeIf { it.isNotBlank() }?.let { entity.copy(syncId = it) } ?: entity
}

// ── Artist (multi-valued) ─────────────────────────────────────────────────────

/**
 * Helper factories for track artist rows: the credited name, its normalized
 * form and the ordering index.
 */
fun trackArtistEntity(trackId: Long, artistName: String, position: Int): TrackArtistEntity =
    TrackArtistEntity(
        trackId = trackId,
        artistName = artistName,
        artistNameNorm = normalizeText(artistName),
        position = position,
    )


/**
 * Positions follow list order starting at 0, so ["A", "B"] gives positions 0 and 1. An empty list
 * yields no rows, and a repeated name gets its own row at each position.
 */
fun trackArtistEntities(trackId: Long, artistNames: List<String>): List<TrackArtistEntity> =
    artistNames.mapIndexed { index, name -> trackArtistEntity(trackId, name, index) }



// ── SourceType ────────────────────────────────────────────────────────────────

fun SourceType.toEntity(): SourceTypeEntity = SourceTypeEntity.valueOf(name)
/**
 * Both directions match enum constants by name. valueOf throws IllegalArgumentException for a name
 * present in only one enum, so the two enums must keep identical constant names.
 */
fun SourceTypeEntity.toDomain(): SourceType = SourceType.valueOf(name)

// ── Metadata ──────────────────────────────────────────────────────────────────

/**
 * Convert the DAO's [EntityMetadata] rows into the domain [Metadata] type,
 * keeping only key and value.
 */
fun List<EntityMetadata>.toDomain(): List<Metadata> =
    map { Metadata(key = it.metaKey, value = it.metaValue) }

/**
 * Inverse of [toDomain]. Writes the metadata under [type] keyed by
 * [idAtSource], skipping visibility keys. The source id is stored for
 * every type except [MetadataEntityType.Album], where it is left `null`.
 */
fun List<Metadata>.toEntity(
    type: MetadataEntityType,
    idAtSource: String,
    source: Source,
): List<EntityMetadata> = this
    .filter { it.key !in TrackVisibilityRules.visibilityKeys }
    .map { md ->
    EntityMetadata(
        entityId = idAtSource,
        entityType = type,
        source = source.type.toEntity(),
        sourceId = if (type == MetadataEntityType.Album) null else source.id,
        metaKey = md.key,
        metaValue = md.value,
    )
}

// ── Field merge helpers ───────────────────────────────────────────────────────

/**
 * Field merge helper: prefer non-blank [incoming], falling back to the
 * receiver when it is not blank, else `null`.
 */
fun String?.preferIncoming(incoming: String?): String? =
    if (!incoming.isNullOrBlank()) incoming else this?.takeIf { it.isNotBlank() }

/**
 * Unlike the String overload, any non-null incoming value wins here, including 0. Only a null
 * incoming value falls back to the receiver; use preferIncomingNonZero where 0 means unset.
 */
fun Int?.preferIncoming(incoming: Int?): Int? = incoming ?: this

/**
 * Like [preferIncoming] but treats an incoming `0` as "missing" so it
 * cannot wipe an existing value.
 */
fun Int?.preferIncomingNonZero(incoming: Int?): Int? =
    if (incoming != null && incoming != 0) incoming else this

/**
 * Keeps the existing value and only takes [incoming] when the existing
 * value is `null`.
 */
fun Float?.preferIncomingWhenMissing(incoming: Float?): Float? {
    // Any non-null existing value is kept, including 0f, and incoming is then ignored entirely.
    val base = this
    return if (base != null) base else incoming
}

/**
 * String overload of [preferIncomingWhenMissing]: keeps the existing value
 * unless it is null or blank, then takes [incoming] if it is not blank.
 */
fun String?.preferIncomingWhenMissing(incoming: String?): String? =
    if (!this.isNullOrBlank()) this else incoming?.takeIf { it.isNotBlank() }

/**
 * Convert a row of [SourceTrackEntity] (the per-source observation)
 * into the domain [SourceTrack]. Artists are decoded from the stored
 * JSON string list; an unreadable list yields no artists.
 */
fun SourceTrackEntity.toDomain(
    source: Source,
    metadata: List<Metadata>,
    /**
     * Cover image loaded by the caller, or `null` when there is none.
     */
    trackCover: ImageItem? = null,
) = SourceTrack(
    id = id,
    parentTrackId = parentTrackId,
    source = source,
    idAtSource = idAtSource,
    albumId = albumId,
    trackCover = trackCover,
    title = title,
    artists = artistsJson?.let { json ->
        runCatching {
            // runCatching swallows any decode failure, such as malformed JSON or a non-string
            // element, and yields an empty artist list instead of failing the whole row. A null
            // column also gives an empty list.
            Json.decodeFromString<List<String>>(json)
                .map { name -> Artist(name = name) }
        }.getOrDefault(emptyList())
    } ?: emptyList(),
    albumName = albumName,
    durationSeconds = durationSeconds,
    bpm = bpm,
    key = keyNote,
    releaseDate = releaseDate,
    label = label,
    starRating = starRating,
    comments = comments,
    colorId = colorId,
    metadata = metadata,
    createdAt = createdAt,
    updatedAt = updatedAt,
)
