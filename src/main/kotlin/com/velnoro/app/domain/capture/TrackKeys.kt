/*
 * Derives stable track keys from track metadata and combines them with a post key to form
 * extraction ids. The track key depends only on title, first artist and isrc, so album and other
 * artists never change it.
 */
package com.velnoro.app.domain.capture

import com.velnoro.p3.api.sync.SyncKeys
import com.velnoro.data.sync.CaptureLocalTrackPayload

object TrackKeys {
    fun buildTrackKey(payload: CaptureLocalTrackPayload): String {
        return CaptureKeys.metadataHash(
            "track",
            payload.title,
            payload.artists.firstOrNull(),
            payload.isrc,
        )
    }

    /**
     * Matches the id that CaptureMapper.toExtractionEntity assigns for the same post key and
     * payload.
     */
    fun combineWithKey(postKey: String, payload: CaptureLocalTrackPayload): String {
        return SyncKeys.buildCaptureExtractionKey(postKey, buildTrackKey(payload))
    }
}
