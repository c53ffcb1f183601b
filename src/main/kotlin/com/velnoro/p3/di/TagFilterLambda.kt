/*
 * Adapts an optional shared-playlist coordinator into a suspend predicate over tags, so it can be
 * passed wherever a suspend (Tag) -> Boolean is expected.
 */
package com.velnoro.p3.di

import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.domain.sharedplaylist.SharedPlaylistCoordinator

class TagFilterLambda(private val coordinator: SharedPlaylistCoordinator?) : suspend (Tag) -> Boolean {
    // Without a coordinator every tag is accepted.
    suspend fun filterTag(tag: Tag): Boolean = coordinator?.removeFromShared(tag) ?: true

    /**
     * Calling the instance runs filterTag and returns the coordinator's result when one is
     * present.
     */
    override suspend fun invoke(tag: Tag): Boolean = filterTag(tag)
}
