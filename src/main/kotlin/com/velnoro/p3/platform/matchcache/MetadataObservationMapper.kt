/*
 * Turns stored source tracks and incoming submissions into per-field metadata evidence, and turns
 * a stored track into at most one submission. Both evidence paths first reject source types that
 * don't support observations. They then choose a track key and add one MetadataField for each
 * field that is present and usable, so a sparse track yields a short or empty list. Entity artists
 * are stored as a JSON string and decoded leniently: a malformed value counts as absent instead of
 * throwing. Only the submission path reads artwork and genres.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object MetadataObservationMapper {
fun observationsFromEntity(entity: SourceTrackEntity): List<MatchEvidence.MetadataField> {
    return collectEntityObservations(entity)
}

fun submissionsFromEntity(entity: SourceTrackEntity): List<MetadataObservationSubmission> {
    // Maps the entity's source type by name; valueOf throws IllegalArgumentException if SourceType
    // has no constant with that name.
    val sourceType = SourceType.valueOf(entity.sourceType.name)
    if (!sourceType.supportsObservations()) return emptyList()
    val artists: List<String>? = entity.artistsJson?.let {
        // Undecodable artist JSON becomes null, and then an empty artist list, instead of failing
        // the whole submission.
        runCatching { Json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull()
    }
    // A submission is built only when the track carries a BPM or a non-blank key; for example, bpm
    // null and key " " give an empty list even when title and artists are set.
    val hasReliableAttributes = entity.bpm != null || !entity.keyNote.isNullOrBlank()
    if (!hasReliableAttributes) return emptyList()
    // Returns at most one submission, with BPM and key written both at top level and inside the
    // metadata.
    return listOf(
        MetadataObservationSubmission(
            sourceType = SourceType.valueOf(sourceType.name),
            sourceTrackId = entity.idAtSource,
            bpm = entity.bpm,
            key = entity.keyNote,
            metadata = TrackMetadata(
                title = entity.title,
                artists = artists ?: emptyList(),
                album = entity.albumName,
                durationSeconds = entity.durationSeconds?.toLong(),
                bpm = entity.bpm,
                key = entity.keyNote,
                releaseDate = entity.releaseDate?.toString(),
                recordLabel = entity.label,
            ),
        ),
    )
}

fun observationsFromSubmission(submission: MetadataObservationSubmission): List<MatchEvidence.MetadataField> {
    return collectSubmissionObservations(submission)
}

/**
 * Builds evidence from a stored row; the list is empty when the source is unsupported, when it is
 * Tangle, or when no field has a usable value.
 */
private fun collectEntityObservations(entity: SourceTrackEntity): List<MatchEvidence.MetadataField> {
    val source = SourceType.valueOf(entity.sourceType.name)
    if (!source.supportsObservations()) return emptyList()
    // isLocal is tested first, so local sources are keyed by the row's own id, while other
    // non-Tangle sources use the id at the source.
    val trackKey = when {
        source.isLocal() -> TrackKey.Local(sourceTrackId = entity.id, sourceType = source)
        source == SourceType.Tangle -> return emptyList()
        else -> TrackKey.Global(sourceType = source, sourceTrackId = entity.idAtSource)
    }
    val artists: List<String>? = entity.artistsJson?.let {
        runCatching { Json.decodeFromString(ListSerializer(String.serializer()), it) }.getOrNull()
    }
    val observations = mutableListOf<MatchEvidence.MetadataField>()
    // Each field is appended only when present and, for text, non-blank; the order of these
    // appends fixes the order of the returned list.
    entity.title?.takeIf { it.isNotBlank() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.TITLE, MetadataObservationValue(text = it))
    }
    // Blank artist names are dropped first, and no ARTISTS field is added if nothing remains; for
    // example, ["", " "] yields none.
    artists?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.ARTISTS, MetadataObservationValue(strings = it))
    }
    entity.albumName?.takeIf { it.isNotBlank() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.ALBUM, MetadataObservationValue(text = it))
    }
    entity.durationSeconds?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.DURATION, MetadataObservationValue(integer = it.toLong()))
    }
    // NaN and infinite BPM values are skipped, so only finite tempos become numeric evidence.
    entity.bpm?.takeIf { it.isFinite() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.BPM, MetadataObservationValue(number = it.toDouble()))
    }
    entity.keyNote?.takeIf { it.isNotBlank() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.KEY, MetadataObservationValue(text = it))
    }
    // The release date is recorded as text through its toString form.
    entity.releaseDate?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.RELEASE_DATE, MetadataObservationValue(text = it.toString()))
    }
    entity.label?.takeIf { it.isNotBlank() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.RECORD_LABEL, MetadataObservationValue(text = it))
    }
    return observations
}

/**
 * Uses the same presence rules as the entity path, but prefers top-level BPM and key over the ones
 * in metadata, and also emits ARTWORK and GENRES.
 */
private fun collectSubmissionObservations(submission: MetadataObservationSubmission): List<MatchEvidence.MetadataField> {
    if (!submission.sourceType.supportsObservations()) return emptyList()
    // A local key needs both a local id and a local source type; a local submission without
    // localSourceTrackId falls through and returns empty, as does any submission with a blank
    // sourceTrackId or a Tangle source.
    val trackKey = when {
        submission.localSourceTrackId != null && submission.sourceType.isLocal() ->
            TrackKey.Local(
                sourceTrackId = submission.localSourceTrackId,
                sourceType = submission.sourceType,
            )
        submission.sourceTrackId.isNullOrBlank() -> return emptyList()
        submission.sourceType.isLocal() || submission.sourceType == SourceType.Tangle -> return emptyList()
        else -> TrackKey.Global(
            sourceType = submission.sourceType,
            sourceTrackId = submission.sourceTrackId,
        )
    }
    // Metadata may be null, in which case only the top-level BPM and key can produce fields.
    val metadata = submission.metadata
    val observations = mutableListOf<MatchEvidence.MetadataField>()
    metadata?.title?.takeIf { it.isNotBlank() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.TITLE, MetadataObservationValue(text = it))
    }
    // Unlike the entity path, individual artist entries are not checked for blanks here; only an
    // empty list is skipped.
    metadata?.artists?.takeIf { it.isNotEmpty() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.ARTISTS, MetadataObservationValue(strings = it))
    }
    metadata?.album?.takeIf { it.isNotBlank() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.ALBUM, MetadataObservationValue(text = it))
    }
    metadata?.albumCoverUrl?.takeIf { it.isNotBlank() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.ARTWORK, MetadataObservationValue(text = it))
    }
    metadata?.durationSeconds?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.DURATION, MetadataObservationValue(integer = it))
    }
    // Top-level BPM wins: submission bpm null with metadata bpm 124 gives 124, while 128 with 124
    // gives 128.
    val bpm = submission.bpm ?: metadata?.bpm
    bpm?.takeIf { it.isFinite() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.BPM, MetadataObservationValue(number = it.toDouble()))
    }
    val key = submission.key ?: metadata?.key
    key?.takeIf { it.isNotBlank() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.KEY, MetadataObservationValue(text = it))
    }
    metadata?.genres?.takeIf { it.isNotEmpty() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.GENRES, MetadataObservationValue(strings = it))
    }
    metadata?.releaseDate?.takeIf { it.isNotBlank() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.RELEASE_DATE, MetadataObservationValue(text = it))
    }
    metadata?.recordLabel?.takeIf { it.isNotBlank() }?.let {
        observations += MatchEvidence.MetadataField(trackKey, MetadataObservationField.RECORD_LABEL, MetadataObservationValue(text = it))
    }
    return observations
}
}
