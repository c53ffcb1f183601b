package com.velnoro.p3.data.room

import com.velnoro.p3.data.room.entities.SourceInstanceEntity
import com.velnoro.p3.data.room.entities.SourceStatusEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceTypeRules
import com.velnoro.p3.logging.Logger2
import kotlin.time.Instant

private const val TAG = "SqlSourceInstanceRepository"

private const val SYNTHETIC_TANGLE_SOURCE_ID = 0L
internal val ACCOUNTLESS_SEARCH_SOURCE_TYPES = setOf(
    SourceTypeEntity.AppleMusic,
    SourceTypeEntity.Bandcamp,
)
/**
 * One hour: 60 × 60 × 1000 = 3,600,000 ms.
 */
private const val UNUSED_ACCOUNTLESS_MIN_AGE_MS = 60L * 60L * 1000L

internal fun getLogger() = Logger2.instance()

/**
 * Types not listed get an empty sort key; OpenSubsonic sorts by URL, then username.
 */
internal fun Source.instanceSortName(): String =
    when(this) {
        is Source.File -> name
        is Source.SpotifyCsv -> name
        is Source.OpenSubsonic -> "${serverUrl}|${username}"
        else -> ""
    }


internal fun Source.toEntity(
    status: SourceStatusEntity,
    updatedAt: Instant,
    pendingChanges: Int
): SourceInstanceEntity {
    // Throws IllegalArgumentException if the domain type has no entity constant of the same name.
    val sourceType = SourceTypeEntity.valueOf(type.name)
    val (name, rootPath) = when(this) {
        // A blank root path is stored as null for local media sources.
        is Source.File -> Pair(name, rootPath.ifBlank { if(SourceTypeRules.isLocalMedia(type)) null else rootPath })
        is Source.SpotifyCsv -> Pair(name, rootPath)
        is Source.OpenSubsonic -> Pair(username, serverUrl)
        else -> Pair(null, null)
    }
    return SourceInstanceEntity(
        id = id,
        type = sourceType,
        status = status,
        name = name,
        rootPath = rootPath,
        updatedAt = updatedAt,
        pendingDeletedChildCount = pendingChanges
    )
}

/**
 * Exhaustive when: a new status fails to compile until it is mapped here and in toEntity.
 */
fun SourceStatusEntity.toDomain(): SourceStatus = when(this){
    SourceStatusEntity.Active -> SourceStatus.Active
    SourceStatusEntity.Unauthorised -> SourceStatus.Unauthorised
    SourceStatusEntity.Disabled -> SourceStatus.Disabled
}

fun SourceStatus.toEntity(): SourceStatusEntity = when(this){
    SourceStatus.Active -> SourceStatusEntity.Active
    SourceStatus.Unauthorised -> SourceStatusEntity.Unauthorised
    SourceStatus.Disabled -> SourceStatusEntity.Disabled
}
