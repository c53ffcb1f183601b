/*
 * Saves, updates, deletes and lists saved filters through SavedFilterDao, converting between
 * SavedFilter and SavedFilterEntity with SavedFilterMapper. After each save, update or delete, the
 * change is also reported to the optional CollectionMutationRecorder as a "saved_filter" mutation
 * with a JSON payload, so a null recorder means changes stay local. Save and update return Either:
 * Left carries a validation or lookup outcome, Right the stored model.
 */
package com.velnoro.p3.data.filtering

import arrow.core.Either
import com.velnoro.app.domain.filtering.FilterOutcome
import com.velnoro.app.domain.filtering.FilterSentinel
import com.velnoro.app.domain.filtering.SavedFilter
import com.velnoro.app.domain.filtering.SavedFilterRepository
import com.velnoro.app.domain.filtering.SavedUiFilterPayload
import com.velnoro.data.sync.CollectionMutationRecorder
import com.velnoro.data.sync.JsonConfig
import com.velnoro.data.sync.SavedFilterSyncPayload
import com.velnoro.platform.spotify.api.AuthApiUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class FilterRepositoryImpl(
    private val filterDao: SavedFilterDao,
    private val syncClient: CollectionMutationRecorder?,
) : SavedFilterRepository {

    override suspend fun saveFilter(
        name: String,
        expression: String,
        uiPayload: SavedUiFilterPayload?,
        isDefault: Boolean,
        filterId: String?,
    ): Either<FilterOutcome, SavedFilter> {
        // The name is stored trimmed, so "  Rock " is saved as "Rock", and a name of only spaces
        // yields InvalidName.
        val trimmed = name.trim()
        if (trimmed.isBlank()) {
            return Either.Left(FilterOutcome.InvalidName)
        }
        // runCatching is inline, so the returns inside it leave saveFilter directly; getOrThrow
        // rethrows DAO failures to the caller, unlike updateFilter, which maps them to
        // UnknownError.
        return runCatching {
            // The duplicate check runs before any write, so a duplicate name leaves the table
            // untouched.
            if (filterDao.filterNameExists(trimmed)) {
                return Either.Left(FilterOutcome.DuplicateName)
            }
            // A caller-supplied id is kept as is; otherwise a fresh UUID is generated.
            val resolvedId = filterId ?: AuthApiUtils.newUuid()
            val model = SavedFilter(
                filterId = resolvedId,
                filterName = trimmed,
                filterExpression = expression,
                isDefault = isDefault,
                uiPayload = uiPayload,
            )
            val entity = SavedFilterMapper.toEntity(model)
            filterDao.saveFilter(entity)
            // The mutation is recorded only after the DAO write returns, so a failed write is
            // never reported.
            pushSyncFilter(entity)
            Either.Right(model)
        }.getOrThrow()
    }

    override suspend fun deleteFilter(filter: SavedFilter) {
        deleteSavedFilter(filter.filterId)
    }

    override suspend fun updateFilter(filter: SavedFilter): Either<FilterSentinel, SavedFilter> {
        return runCatching {
            // An unknown id is reported as a Left instead of attempting an update.
            if (!filterDao.filterIdExists(filter.filterId)) {
                return Either.Left(FilterSentinel.FilterIdNotFound)
            }
            // Only rows with a different id count as conflicts, so saving a filter under its own
            // trimmed name passes.
            if (filterDao.getFiltersWithNameExcludingId(filter.filterName.trim(), filter.filterId).isNotEmpty()) {
                return Either.Left(FilterSentinel.DuplicateName)
            }
            val entity = SavedFilterMapper.toEntity(filter)
            filterDao.updateFilter(entity)
            pushSyncFilter(entity)
            Either.Right(filter)
        }.getOrElse {
            Either.Left(FilterSentinel.UnknownError)
        }
    }

    override suspend fun deleteSavedFilter(id: String) {
        // The row is read before deletion so the tombstone payload can carry its last values; if
        // no row matches, existing is null and toSyncPayload falls back to the id alone.
        val existing = filterDao.getFilters().firstOrNull { it.id == id }
        filterDao.deleteFilter(id)
        // With no recorder the delete is local only; otherwise it is recorded with deleted set
        // even when no row existed.
        val client = syncClient ?: return
        client.recordMutation(
            entityType = "saved_filter",
            entityKey = id,
            serializePayload = {
                JsonConfig.json.encodeToString(
                    SavedFilterSyncPayload.serializer(),
                    existing.toSyncPayload(id),
                )
            },
            deleted = true,
        )
    }

    override suspend fun getFilters(): List<SavedFilter> =
        filterDao.getFilters().map { SavedFilterMapper.toDomain(it) }

    /**
     * Each list emitted by the DAO is mapped whole, so observers always receive domain models.
     */
    override fun observeFilters(): Flow<List<SavedFilter>> =
        filterDao.observeFilters().map { rows -> rows.map { SavedFilterMapper.toDomain(it) } }

    // Falls back to the given id and empty values when the filter row no longer exists.
    private fun SavedFilterEntity?.toSyncPayload(id: String): SavedFilterSyncPayload =
        SavedFilterSyncPayload(
            id = this?.id ?: id,
            name = this?.name.orEmpty(),
            filter = this?.filter.orEmpty(),
            uiJson = this?.uiJson,
            iconKey = this?.iconKey,
            isDefault = this?.isDefault ?: false,
            surface = this?.surface,
        )

    /**
     * The entity id is the mutation key, the same key deleteSavedFilter uses, so every mutation of
     * one filter shares that key.
     */
    private suspend fun pushSyncFilter(entity: SavedFilterEntity) {
        val client = syncClient ?: return
        client.recordMutation(
            entityType = "saved_filter",
            entityKey = entity.id,
            serializePayload = {
                JsonConfig.json.encodeToString(
                    SavedFilterSyncPayload.serializer(),
                    SavedFilterSyncPayload(
                        id = entity.id,
                        name = entity.name,
                        filter = entity.filter,
                        uiJson = entity.uiJson,
                        iconKey = entity.iconKey,
                        isDefault = entity.isDefault,
                        surface = entity.surface,
                    ),
                )
            },
        )
    }
}
