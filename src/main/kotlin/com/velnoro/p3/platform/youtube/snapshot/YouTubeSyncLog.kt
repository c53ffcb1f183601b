/*
 * Converts YouTube videos into snapshot items. isMusicVideo counts a video as music when its own
 * flag is set or its id is in the given set. toSnapshotItem maps a missing position to 0 and keeps
 * the playlist item id.
 */
package com.velnoro.p3.platform.youtube.snapshot

import com.velnoro.app.domain.sync.SnapshotItem
import com.velnoro.p3.logging.Logger2
import com.velnoro.p3.platform.youtube.api.YouTubeVideo
import kotlin.time.Instant

private val youtubeSyncLog: Logger2
    get() = Logger2.instance()

internal fun isMusicVideo(video: YouTubeVideo, musicVideoIds: Set<String>): Boolean =
    video.isMusic || musicVideoIds.contains(video.id)

// An unparsable addedAt timestamp is stored as null.
internal fun toSnapshotItem(video: YouTubeVideo): SnapshotItem =
    SnapshotItem(
        video.id,
        video.position ?: 0,
        video.addedAt?.let { runCatching { Instant.parse(it) }.getOrNull() },
        video.playlistItemId,
    )
