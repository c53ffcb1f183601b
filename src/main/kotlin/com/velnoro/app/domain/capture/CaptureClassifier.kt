package com.velnoro.app.domain.capture

import com.velnoro.p3.data.room.entities.CapturePostEntity
import com.velnoro.p3.data.room.entities.CapturePostParseEntity
import com.velnoro.platform.search.permalink.MusicPermalinkKind
import com.velnoro.platform.search.permalink.MusicPermalinkParser

/**
 * Classification of capture posts that need a device-side permalink read.
 */
object CaptureClassifier {
    /** Permalink kinds this app treats as album/playlist targets. */
    private val albumOrPlaylist: Set<MusicPermalinkKind> =
        setOf(MusicPermalinkKind.ALBUM, MusicPermalinkKind.PLAYLIST)

    /** True when [CapturePostEntity] carries or contains an album/playlist music permalink. */
    fun hasMusicPermalink(entity: CapturePostEntity): Boolean {
        // A blank sourceUrl counts as absent and falls back to scanning rawText.
        val sourceUrl = entity.sourceUrl?.trim()?.takeIf { it.isNotEmpty() }
        val parsed =
            if (sourceUrl != null) {
                // When sourceUrl is set, rawText is never consulted, even if sourceUrl is not an
                // album or playlist.
                MusicPermalinkParser.parse(sourceUrl)
            } else {
                (entity.rawText?.let(MusicPermalinkParser::extractUrls) ?: emptyList())
                    .firstNotNullOfOrNull { url ->
                        MusicPermalinkParser.parse(url)?.takeIf { it.kind in albumOrPlaylist }
                    }
            }
        // A null parse result is not in the set, so this returns false.
        return parsed?.kind in albumOrPlaylist
    }

    /**
     * Post wants a device-side lookup: its parse is already awaiting the device, or it is a
     * CLASSIFY post without a local track that carries an album/playlist permalink.
     */
    fun needsDeviceLookup(
        entity: CapturePostEntity,
        parse: CapturePostParseEntity?,
    ): Boolean {
        // Awaiting parses qualify regardless of intent, local track or permalink.
        if (parse?.parseStatus == "awaiting_device") return true
        return entity.parseIntent == "CLASSIFY" &&
            entity.localTrackJson.isNullOrBlank() &&
            hasMusicPermalink(entity)
    }

    /**
     * Post is ready for a device read: not dismissed, no parse yet or one awaiting the device,
     * and [needsDeviceLookup] holds.
     */
    fun needsDeviceRead(
        entity: CapturePostEntity,
        parse: CapturePostParseEntity?,
    ): Boolean {
        // Dismissal wins even over a parse awaiting the device.
        if (entity.userStatus == "dismissed") return false
        if (parse != null && parse.parseStatus != "awaiting_device") return false
        return needsDeviceLookup(entity, parse)
    }
}
