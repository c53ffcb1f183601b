/*
 * Turns the repository's tag stream into four boolean flags, each true while a tag with its exact
 * marker name exists. Names are collected once into a shared set flow that every flag maps, and
 * all flows start eagerly in the given scope, so they keep updating until that scope is cancelled.
 */
package com.velnoro.app.platform.features

import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Feature flags derived from the names of the tags observed from the repository:
 * each flag is on while a tag with its marker name exists.
 */
public class SauceStateHolder(
    tagRepository: TagRepository,
    scope: CoroutineScope
) : DemoFeatureFlags {
    /**
     * Starts as an empty set, so every flag reads false until the repository first emits.
     */
    private val tagNames = tagRepository.observeAllTags()
        .map { tags: List<Tag> -> tags.map { it.name }.toSet() }
        .stateIn(scope, SharingStarted.Eagerly, emptySet())
    /**
     * Exact, case-sensitive match on the whole tag name.
     */
    private val lostInSpotify = tagNames
        .map { tags -> "lost in the spotify sauce!!!" in tags }
        .stateIn(scope, SharingStarted.Eagerly, false)

    private val lostInTangle = tagNames
        .map { tags -> "lost in the tangle sauce!!!" in tags }
        .stateIn(scope, SharingStarted.Eagerly, false)
    private val lostInCapture = tagNames
        .map { tags -> "lost in the capture sauce!!!" in tags }
        .stateIn(scope, SharingStarted.Eagerly, false)
    private val lostInPlayback = tagNames
        .map { tags -> "lost in the playback sauce!!!" in tags }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Each call returns the same shared StateFlow rather than building a new one.
     */
    override fun spotifyTagFlow(): StateFlow<Boolean> = lostInSpotify
    override fun tangleAccountTagFlow(): StateFlow<Boolean> = lostInTangle
    override fun contentCaptureTagFlow(): StateFlow<Boolean> = lostInCapture
    override fun youtubeBackgroundPlaybackTagFlow(): StateFlow<Boolean> = lostInPlayback
}
