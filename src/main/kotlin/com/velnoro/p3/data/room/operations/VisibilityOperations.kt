package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.daos.VisibilityOverrideDao
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntity
import com.velnoro.p3.data.room.entities.VisibilityOverrideEntityKind
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.UserVisibilityOverride
import kotlin.time.Clock

/**
 * CRUD + cascade for **user-only** visibility overrides on tracks and lists.
 *
 * Every user override mutation is also recorded through [captureOps] when one is present.
 */
class VisibilityOperations(
    private val visibilityOverrideDao: VisibilityOverrideDao,
    private val captureOps: CollectionSyncCaptureOperations? = null,
) {

    /**
     * User override on a track. Pass [UserVisibilityOverride.None] to clear.
     */
    suspend fun setTrackUserOverride(
        sourceType: SourceType,
        sourceId: Long,
        idAtSource: String,
        override: UserVisibilityOverride,
    ) = setUserOverride(
        VisibilityOverrideEntityKind.Track,
        sourceType,
        sourceId,
        idAtSource,
        override,
    )

    /** Clears the user override for a specific track. */
    suspend fun clearTrackUserOverride(sourceType: SourceType, sourceId: Long, idAtSource: String) =
        setTrackUserOverride(sourceType, sourceId, idAtSource, UserVisibilityOverride.None)

    /** User override on a list. Pass [UserVisibilityOverride.None] to clear. */
    suspend fun setListUserOverride(
        sourceType: SourceType,
        sourceId: Long,
        idAtSource: String,
        override: UserVisibilityOverride,
    ) = setUserOverride(
        VisibilityOverrideEntityKind.List,
        sourceType,
        sourceId,
        idAtSource,
        override,
    )

    /** Clears the user override for a specific list. */
    suspend fun clearListUserOverride(sourceType: SourceType, sourceId: Long, idAtSource: String) =
        setListUserOverride(sourceType, sourceId, idAtSource, UserVisibilityOverride.None)

    /**
     * Returns the stored [UserVisibilityOverride] for a track, or `None` if the row is
     * missing or carries an unrecognised raw value.
     */
    suspend fun readTrackUserOverride(
        sourceType: SourceType,
        sourceId: Long,
        idAtSource: String,
    ): UserVisibilityOverride {
        val raw = visibilityOverrideDao.getOverride(
            entityKind = VisibilityOverrideEntityKind.Track,
            sourceType = sourceType.toEntity(),
            sourceId = sourceId,
            entityIdAtSource = idAtSource,
        ) ?: return UserVisibilityOverride.None
        // valueOf throws on a name that matches no enum constant, so an unknown stored string
        // reads back as None instead of failing the caller.
        return runCatching { UserVisibilityOverride.valueOf(raw.userOverride) }
            .getOrDefault(UserVisibilityOverride.None)
    }

    /**
     * Deletes every visibility-override row under [source], Track- and List-kind alike.
     * Each row is first recorded as deleted through [captureOps] when one is present.
     */
    suspend fun deleteAllForSource(source: Source) {
        // Rows are read before the delete because they are gone afterwards and each one must be
        // recorded as deleted.
        val entities = visibilityOverrideDao.getAllForSource(
            sourceType = source.type.toEntity(),
            sourceId = source.id,
        )
        // One timestamp is shared by every deletion recorded in this call.
        val nowEpochMs = nowMs()
        entities.forEach { entity ->
            captureOps?.recordVisibilityOverride(entity = entity, deleted = true, clearedAtMs = nowEpochMs)
        }
        // Runs after recording. If recording throws, the rows stay in place.
        visibilityOverrideDao.deleteAllForSource(
            sourceType = source.type.toEntity(),
            sourceId = source.id,
        )
    }

    /** Bulk form of [deleteAllForSource]. Not in a transaction. */
    suspend fun deleteAllForSources(sources: Collection<Source>) {
        // Each source is handled on its own, so a failure partway leaves earlier sources already
        // cleared and later ones untouched.
        sources.forEach { source -> deleteAllForSource(source) }
    }

    private suspend fun setUserOverride(
        entityKind: VisibilityOverrideEntityKind,
        sourceType: SourceType,
        sourceId: Long,
        idAtSource: String,
        override: UserVisibilityOverride,
    ) {
        val sourceTypeEntity = sourceType.toEntity()
        // None is never stored as a row. Clearing removes the row, and reads treat a missing row
        // as None.
        if (override == UserVisibilityOverride.None) {
            clearUserOverride(entityKind, sourceTypeEntity, sourceId, idAtSource)
        } else {
            val entity = VisibilityOverrideEntity(
                entityKind = entityKind,
                sourceType = sourceTypeEntity,
                sourceId = sourceId,
                entityIdAtSource = idAtSource,
                userOverride = override.name,
                updatedAtMs = nowMs(),
            )
            visibilityOverrideDao.upsert(entity)
            // Recorded only after the upsert returns, so a failed write records nothing.
            captureOps?.recordVisibilityOverride(entity = entity)
        }
    }

    private suspend fun clearUserOverride(
        entityKind: VisibilityOverrideEntityKind,
        sourceType: SourceTypeEntity,
        sourceId: Long,
        idAtSource: String,
    ) {
        // Capture the pre-delete row so the delete can be recorded afterwards.
        val preDelete = visibilityOverrideDao.getOverride(
            entityKind = entityKind,
            sourceType = sourceType,
            sourceId = sourceId,
            entityIdAtSource = idAtSource,
        )
        visibilityOverrideDao.deleteOverride(
            entityKind = entityKind,
            sourceType = sourceType,
            sourceId = sourceId,
            entityIdAtSource = idAtSource,
        )
        // Clearing an override that was never stored deletes nothing and records nothing.
        if (preDelete != null) {
            captureOps?.recordVisibilityOverride(entity = preDelete, deleted = true, clearedAtMs = nowMs())
        }
    }

    /**
     * Wall-clock time in milliseconds since the Unix epoch, so it can move backwards if the device
     * clock is changed.
     */
    private fun nowMs(): Long = Clock.System.now().toEpochMilliseconds()
}
