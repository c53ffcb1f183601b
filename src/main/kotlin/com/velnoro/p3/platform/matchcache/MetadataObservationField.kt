package com.velnoro.p3.platform.matchcache

import kotlinx.serialization.Serializable

/** One metadata field an observation reports; [wireName] is the field's name in hashes. */
@Serializable
enum class MetadataObservationField {
    TITLE,
    ARTISTS,
    ALBUM,
    ARTWORK,
    DURATION,
    BPM,
    KEY,
    GENRES,
    RELEASE_DATE,
    RECORD_LABEL,
    ;

    val wireName: String get() = name.lowercase()

    companion object {
        /** The fields a [MetadataObservationSubmission] carries as `bpm` and `key`. */
        val bpmSubmissionField = BPM
        val keySubmissionField = KEY
    }
}
