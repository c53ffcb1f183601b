package com.velnoro.djlibrary.domain.core

import kotlinx.datetime.LocalDate
import kotlinx.datetime.serializers.LocalDateIso8601Serializer
import kotlinx.serialization.Serializable
import kotlin.time.Instant

/**
 * Properties with default values may be missing from serialized input and then take those
 * defaults. releaseDate is read and written as an ISO-8601 date. If metadata holds
 * duplicate keys, getMetadataWithKey returns the first match's value, and null when none match.
 */
@Serializable
/**
 * Represents a track source with associated metadata and basic details.
 *
 * @property id Unique identifier of the track source.
 * @property source The source system where the track originates.
 * @property idAtSource The source-specific ID of the track.
 * @property trackCover Associated cover image item (optional).
 * @property title Title of the track.
 * @property artists List of artists associated with the track.
 * @property albumName Name of the album the track belongs to.
 * @property durationSeconds Duration of the track in seconds (optional).
 * @property bpm Beats per minute of the track (optional).
 * @property key Musical key of the track (optional).
 * @property releaseDate Date of the release
 * @property label Release label (optional)
 * @property createdAt Timestamp of when the track source was created.
 * @property updatedAt Timestamp of when the track source was last updated.
 */
data class SourceTrack(
    val id: Long,
    val parentTrackId: Long,
    val source: Source,
    val idAtSource: String,
    val albumId: Long? = null,
    val trackCover: ImageItem? = null,
    val title: String?,
    val artists: List<Artist>,
    val albumName: String?,
    val durationSeconds: Int?,
    val bpm: Float?,
    val key: String?,
    @Serializable(with = LocalDateIso8601Serializer::class)
    val releaseDate: LocalDate?,
    val label: String?,
    val starRating: Int? = null,
    val comments: String? = null,
    val colorId: Int? = null,
    val metadata: List<Metadata> = emptyList(),

    val createdAt: Instant,
    val updatedAt: Instant

) {
    /**
     * Retrieves the metadata value associated with the specified [key].
     */
    fun getMetadataWithKey(key: String): String? = metadata.firstOrNull { it.key == key }?.value

    /**
     * Only the source system, source-side ID, metadata and this id are carried over. The id
     * becomes sourceTrackId, while parentTrackId, title, artists and other details are dropped.
     */
    fun toTrackSource(): TrackSource {
        return TrackSource(
            source = this.source,
            idAtSource = this.idAtSource,
            metadata = this.metadata,
            sourceTrackId = this.id
        )
    }
}
