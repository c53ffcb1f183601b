/*
 * Decides whether two tracks are distinct by building sets of tag keys and normalized artist
 * names; any overlap in either set means they are not distinct.
 */
package com.velnoro.domain.sound

import com.velnoro.p3.domain.library.isUserVisible
import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Tag

/** Whether two tracks share no user-visible tag (matched by link group when set) and no artist. */
fun isDistinct(a: EntangledTrack, b: EntangledTrack): Boolean {
    val sharesTag = tagKeys(a).intersect(tagKeys(b)).isNotEmpty()
    val sharesArtist = artistNames(a).intersect(artistNames(b)).isNotEmpty()
    return !sharesTag && !sharesArtist
}

private fun tagKeys(track: EntangledTrack): Set<String> =
    track.tags
        .filter(::isUserVisible)
        .mapTo(mutableSetOf(), ::tagKey)

private fun tagKey(tag: Tag): String {
    val linkGroupId = tag.linkGroupId
    // Tags in one link group share a key, so different linked tags still count as shared.
    return if (linkGroupId != null) "group:$linkGroupId" else tag.associationKey
}

private fun artistNames(track: EntangledTrack): Set<String> {
    val names = mutableSetOf<String>()
    for (artist in track.trackInfo.artists) {
        // Trim and lowercase so ' Foo' and 'foo' match; blank names are skipped.
        val name = artist.name.trim().lowercase()
        if (name.isNotEmpty()) names += name
    }
    return names
}
