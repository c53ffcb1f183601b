/*
 * Exposes Remove changes as a Grouping keyed by idAtSource. Operations such as eachCount can then
 * find ids removed more than once.
 */
package com.velnoro.p3.platform.youtube.snapshot

import com.velnoro.app.domain.sync.PlaylistItemChange

internal class RemoveItemSourceGrouping(
    private val source: Iterable<PlaylistItemChange.Remove>,
) : Grouping<PlaylistItemChange.Remove, String> {
    override fun sourceIterator(): Iterator<PlaylistItemChange.Remove> = source.iterator()

    override fun keyOf(element: PlaylistItemChange.Remove): String = element.idAtSource
}
