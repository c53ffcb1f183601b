@file:JvmName("OpenSubsonicPlaybackCheck")

package com.velnoro.music.platform.opensubsonic

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.streaming.domain.playback.PlaybackMechanism
import com.velnoro.streaming.domain.playback.PlaybackResolver

/**
 * `true` iff [track] has at least one playback candidate that is not an external-open one, and
 * every such candidate comes from an OpenSubsonic server whose host is in [hosts].
 *
 * External-open candidates are ignored.
 */
fun hasNonExternalItemFromHosts(
    track: EntangledTrack,
    hosts: Set<String>,
): Boolean {
    if (hosts.isEmpty()) return false
    val candidates = PlaybackResolver.instance.buildCandidates(track)
        .filterNot { it.mechanism == PlaybackMechanism.ExternalOpen }
    // Guards against all() returning true on an empty list. A track with only external-open
    // candidates is not treated as from these hosts.
    if (candidates.isEmpty()) return false
    return candidates.all {
        // A single non-OpenSubsonic candidate makes the result false.
        val server = it.trackSource.source as? Source.OpenSubsonic
        server != null && server.host in hosts
    }
}
