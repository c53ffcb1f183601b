package com.velnoro.streaming.domain.playback

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.TrackSource
import com.velnoro.p3.domain.playback.core.PlayerLoadFailureClassification

/**
 * Consolidated playback state for the playback UI.
 *
 *  - [failureClassification] distinguishes *why* a load failed so UI can render
 *    different indicators.
 *  - [unreachableServer] carries the label of the server that could not be reached.
 *  - [isPreview] distinguishes preview from full playback.
 *  - [isEnded] is a "playback complete" signal distinct from stopped/idle.
 */
data class PlaybackState(
    val currentTrack: EntangledTrack? = null,
    val currentSource: TrackSource? = null,
    val isPlaying: Boolean = false,
    val isPaused: Boolean = false,
    val isLoading: Boolean = false,
    val progress: Long = 0,
    val duration: Long = 0,
    val error: String? = null,
    /** Why the most recent load failed. */
    val failureClassification: PlayerLoadFailureClassification? = null,
    /** Name of a folder source that most likely needs re-authorization. */
    val folderNeedingAccess: String? = null,
    /** True while a preview is playing instead of the full track. */
    val isPreview: Boolean = false,
    /** True when the current track played to completion. */
    val isEnded: Boolean = false,
    /** Label of the server that could not be reached. */
    val unreachableServer: String? = null
)
