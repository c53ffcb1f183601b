package com.velnoro.app.domain.sync

import arrow.core.Either
import com.velnoro.djlibrary.domain.core.Source

/**
 * Runs one sync for a source.
 */
interface SourceSync {
    /** Runs one sync for [source]; failures are returned as [Either.Left]. */
    suspend fun syncSource(source: Source): Either<Throwable, Unit>
}
