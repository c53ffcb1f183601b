/*
 * Exposes the facade's permanent tag deletion as a callable: the tag id and source pass through
 * unchanged, and the facade's Either result is returned as is.
 */
package com.velnoro.p3.data.room

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Marker
import com.velnoro.djlibrary.domain.core.Source

@JvmInline
internal value class MarkTagAsPendingDeletion(
    private val facade: TangleRepositoryFacade,
) {
    suspend operator fun invoke(
        tagId: String,
        source: Source
    ): Either<Marker, Unit> =
        facade.permanentlyDeleteTag(tagId, source)
}
