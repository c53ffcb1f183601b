package com.velnoro.app.domain.sync

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Source

/**
 * Deletes the locally stored data of a source.
 */
interface SourceSync {
    /** Deletes the local data of [source]; failures are returned as [Either.Left]. */
    suspend fun purgeSource(source: Source): Either<Throwable, Unit>
}
