/*
 * Converts captured tracks and posts between their sync payloads and stored entities, handling
 * both directions through JSON text held in entity columns. toExtractionEntity writes a provenance
 * list whose first entry hasClientProvenance later reads back. Track keys come from TrackKeys, so
 * an extraction's id matches trackKeyWithPrefix for the same post and payload. The decode helpers
 * turn blank or malformed JSON into null or an empty list instead of throwing.
 */
package com.velnoro.app.domain.capture

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.p3.data.room.entities.CaptureExtractionEntity
import com.velnoro.p3.data.room.entities.CapturePostEntity
import com.velnoro.data.sync.CaptureLocalTrackPayload
import com.velnoro.data.sync.CapturePostSyncPayload
import com.velnoro.data.sync.JsonConfig
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object CaptureMapper {
    /**
     * Only the first provenance entry is checked: ["client:text", url] counts, but a list holding
     * "client:text" second does not.
     */
    fun hasClientProvenance(entity: CaptureExtractionEntity, json: Json): Boolean {
        val provenance = decodeProvenance(entity.provenanceJson, json)
        return provenance.firstOrNull() == "client:permalink" || provenance.firstOrNull() == "client:text"
    }
    fun trackKey(payload: CaptureLocalTrackPayload): String = TrackKeys.buildTrackKey(payload)

    fun trackKeyWithPrefix(prefix: String, payload: CaptureLocalTrackPayload): String =
        TrackKeys.combineWithKey(prefix, payload)

    fun toExtractionEntity(
        postKey: String,
        payload: CaptureLocalTrackPayload,
        nowEpochMs: Long,
        json: Json,
    ): CaptureExtractionEntity {
        val trackKey = trackKey(payload)
        // Only a sourcePlatform of exactly "text" is tagged client:text; every other value,
        // including null, gets client:permalink.
        val provenance = if (payload.sourcePlatform == "text") {
            listOf("client:text", payload.canonicalUrl)
        } else {
            listOf("client:permalink", payload.canonicalUrl)
        }
        // The id is built the same way as combineWithKey, so an identical title, first artist and
        // isrc under one post always yields the same row id.
        return CaptureExtractionEntity(
            id = SyncKeys.buildCaptureExtractionKey(postKey, trackKey),
            postId = postKey,
            contentHashHex = trackKey,
            kind = "track",
            title = payload.title,
            artistsJson = payload.artists.takeIf { it.isNotEmpty() }
                ?.let { json.encodeToString(ListSerializer(String.serializer()), it) },
            album = payload.album,
            isrc = payload.isrc,
            confidence = 1.0,
            provenanceJson = json.encodeToString(
                ListSerializer(String.serializer()),
                provenance,
            ),
            updatedAtMs = nowEpochMs,
        )
    }

    /**
     * localTrack decodes to null when localTrackJson is blank or unparseable, so a bad column
     * never fails the sync payload.
     */
    fun toSyncPayload(entity: CapturePostEntity, json: Json): CapturePostSyncPayload {
        return CapturePostSyncPayload(
            id = entity.id,
            provider = entity.provider,
            sourceUrl = entity.sourceUrl,
            rawText = entity.rawText,
            createdAtMs = entity.createdAtMs,
            userStatus = entity.userStatus,
            localTrack = decodeTrackPayload(entity.localTrackJson, json),
            parseIntent = entity.parseIntent,
            // null (not false) once the post has been submitted
            submitPending = true.takeIf { entity.submittedAtMs == null },
        )
    }

    fun encodeTrackPayload(payload: CaptureLocalTrackPayload?, json: Json): String? {
        return payload?.let { json.encodeToString(CaptureLocalTrackPayload.serializer(), it) }
    }

    /**
     * Blank or whitespace-only text and any decode exception both yield null.
     */
    fun decodeTrackPayload(raw: String?, json: Json = JsonConfig.json): CaptureLocalTrackPayload? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        return runCatching {
            json.decodeFromString(CaptureLocalTrackPayload.serializer(), value)
        }.getOrNull()
    }

    /**
     * Returns an empty list for blank or malformed input, which makes hasClientProvenance false.
     */
    fun decodeProvenance(raw: String?, json: Json = JsonConfig.json): List<String> {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(String.serializer()), value)
        }.getOrDefault(emptyList())
    }
}
