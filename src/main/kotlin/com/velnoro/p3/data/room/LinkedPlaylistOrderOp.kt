/*
 * Runs the given suspending block under the facade's playlist-position capture for that tag,
 * passing both arguments straight through.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.Tag

@JvmInline
internal value class LinkedPlaylistOrderOp(
    private val facade: TangleRepositoryFacade,
) {
    suspend operator fun invoke(
        tag: Tag,
        block: suspend () -> Unit
    ) {
        facade.withPlaylistPositionsCapture(tag, block)
    }
}
