/*
 * Turns search, match-assertion and metadata observations into SHA-256 fingerprints tagged with a
 * schema namespace. Each public method builds an ordered list of named fields and passes it to
 * hash, which serializes the schema name and fields into one length-prefixed text, digests it and
 * hex-encodes the digest. The schema name is both hashed and returned as the namespace, so equal
 * fields under different schemas give different fingerprints.
 */
package com.velnoro.p3.platform.matchcache

import com.velnoro.p3.logging.Sha256
import kotlin.math.absoluteValue

class ObservationHasher {
    fun toSearchAttemptRecord(observation: SearchAttemptObservation): ObservationFingerprint =
        hash(
            schemaName = "search-attempt-v2",
            fields = listOf(
                "subject" to observation.subject.canonicalKey(),
                "searchedPlatform" to observation.searchedPlatform.name,
                "query" to observation.query,
                "foundTrackId" to observation.foundTrackId,
                "outcome" to observation.outcome.name,
                "searchPass" to observation.searchPass.name,
            ),
        )

    fun toMatchAssertionRecord(observation: MatchAssertionObservation): ObservationFingerprint =
        hash(
            schemaName = "match-assertion-v1",
            fields = listOf(
                "left" to observation.left.canonicalKey(),
                "right" to observation.right.canonicalKey(),
                "origin" to observation.origin.name,
            ),
        )

    fun toMetadataFieldRecord(observation: MetadataFieldObservation): ObservationFingerprint =
        hash(
            schemaName = metadataSchemaFor(observation),
            fields = listOf(
                "subject" to observation.subject.canonicalKey(),
                "field" to observation.field.wireName,
                "value" to observation.value.canonicalText(),
            ),
        )

    fun toSubmissionRecord(
        submission: MetadataObservationSubmission,
        field: MetadataObservationField,
    ): ObservationFingerprint? {
        // A missing or blank source track ID returns null, so no fingerprint is made.
        val sourceTrackId = submission.sourceTrackId?.takeIf { it.isNotBlank() } ?: return null
        // Only the BPM and key submission fields yield a value; any other field, or a missing or
        // blank value, makes the method return null.
        val value = when (field) {
            // Only finite BPM values are recorded.
            MetadataObservationField.bpmSubmissionField -> submission.bpm
                ?.takeIf { it.absoluteValue <= Float.MAX_VALUE }
                ?.let { value -> value.canonicalFloatBits() }

            MetadataObservationField.keySubmissionField -> submission.key?.takeIf { it.isNotBlank() }
            else -> null
        } ?: return null

        return hash(
            schemaName = "metadata-field-v1",
            fields = listOf(
                "sourceType" to submission.sourceType.name,
                "sourceTrackId" to sourceTrackId,
                "field" to field.wireName,
                "value" to value,
            ),
        )
    }

    private fun hash(schemaName: String, fields: List<Pair<String, String?>>): ObservationFingerprint {
        val canonical = serializeFields(schemaName, fields)
        val digest = Sha256.sha256Text(canonical).toHex()
        return ObservationFingerprint(
            namespace = schemaName,
            fingerprint = digest,
        )
    }

    /**
     * Each field goes on its own line as key=length:value, so query "abc" gives "query=3:abc" and
     * a null gives "key=null". The length prefix keeps the string "null" (written as 4:null) apart
     * from a real null, and stops values containing newlines or '=' from shifting field
     * boundaries.
     */
    private fun serializeFields(schemaName: String, fields: List<Pair<String, String?>>): String = buildString {
        append(schemaName)
        fields.forEach { (key, value) ->
            append('\n')
            append(key)
            append('=')
            if (value == null) {
                append("null")
            } else {
                append(value.length)
                append(':')
                append(value)
            }
        }
    }

    /**
     * A null subject becomes "none"; otherwise scope, source type and ID are joined by '|', using
     * sourceTrackId before localSubjectId and writing null if both are absent.
     */
    private fun ObservationSubject?.canonicalKey(): String =
        if (this == null) {
            "none"
        } else {
            "${scope.name}|${sourceType.name}|${sourceTrackId ?: localSubjectId ?: "null"}"
        }

    /**
     * Global-source BPM and key observations use metadata-field-v1, the namespace
     * toSubmissionRecord also uses; every other combination uses metadata-field-v2.
     */
    private fun metadataSchemaFor(observation: MetadataFieldObservation): String =
        if (
            observation.subject.scope == ObservationSubjectScope.GLOBAL_SOURCE &&
            observation.field in setOf(MetadataObservationField.BPM, MetadataObservationField.KEY)
        ) {
            "metadata-field-v1"
        } else {
            "metadata-field-v2"
        }

    /**
     * Keeps only the non-null parts, tags each with its kind and joins them with '|'. List items
     * are joined with NUL, and an all-null value yields an empty string.
     */
    private fun MetadataObservationValue.canonicalText(): String {
        val fields = listOfNotNull(
            text?.let { "text:$it" },
            number?.let { "number:${it.toRawBits()}" },
            integer?.let { "integer:$it" },
            strings?.let { "strings:${it.joinToString("\u0000")}" },
        )
        return fields.joinToString("|")
    }

    private fun Float.canonicalFloatBits(): String {
        // Negative zero compares equal to 0f, so it is folded to positive zero and both give
        // "00000000"; 1.0f gives "3f800000".
        val canonical = if (this == 0f) 0f else this
        return canonical.toRawBits()
            .toUInt()
            .toString(16)
            .padStart(8, '0')
    }

    /**
     * Masks each byte to 0..255 and pads it to two digits, so -1 becomes "ff" and 10 becomes "0a".
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte ->
        (byte.toInt() and 0xFF).toString(16).padStart(2, '0')
    }

    companion object
}
