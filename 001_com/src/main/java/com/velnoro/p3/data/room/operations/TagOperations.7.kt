package com.velnoro.p3.data.room.operations

import arrow.core.Either
import com.velnoro.p3.data.room.components.SourceChangeNotifier
import com.velnoro.p3.data.room.daos.TagDao
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.DomainFailure
import com.velnoro.djlibrary.domain.core.Tag
import com.velnoro.djlibrary.domain.core.TagSource
import java.util.concurrent.CancellationException

/**
 * Wraps tag writes so failures come back as DomainFailure.OperationFailed instead of throwing, and
 * listeners hear of a change only after the write succeeds.
 */
internal class TagOperations(
    private val tagDao: TagDao,
    private val sourceChangeNotifier: SourceChangeNotifier,
) {
    // ============ SAVE OPERATIONS ============

    suspend fun saveTag(tag: Tag): Either<DomainFailure, Unit> = try {
        insertTag(tag)
        sourceChangeNotifier.notifyListChange(tag.source.source.id, tag.source.id)
        Either.Right(Unit)
    } catch (e: Exception) {
        // Rethrow cancellation so the calling coroutine stops instead of seeing an ordinary
        // failure.
        if (e is CancellationException) throw e
        logger.error("TagOperations", e) { "saveTag failed: ${e.message}" }
        Either.Left(DomainFailure.OperationFailed)
    }

    suspend fun updateTag(tag: Tag): Either<DomainFailure, Unit> {
        // A pending rename is only allowed when the source supports renaming lists
        if (tag.source is TagSource.PendingRename && !tag.capabilities.canRenameAtSource) {
            logger.warn("TagOperations") { "Refusing unsupported list rename: ${tag.platformListKind}:${tag.id}" }
            // Rejected before touching the database, so nothing is written and no listener is
            // notified.
            return Either.Left(DomainFailure.OperationFailed)
        }
        return try {
            tagDao.updateTag(tag.toEntity())
            sourceChangeNotifier.notifyListChange(tag.source.source.id, tag.source.id)
            Either.Right(Unit)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            logger.error("TagOperations", e) { "updateTag failed: ${e.message}" }
            Either.Left(DomainFailure.OperationFailed)
        }
    }
}
