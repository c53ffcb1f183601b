package com.velnoro.p3.data.room.operations

import com.velnoro.p3.data.room.entities.SourceTrackEntity
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Source types whose rows are companions of a Rekordbox primary row.
 */
private val rekordboxCompanionEntityTypes = setOf(
    SourceTypeEntity.RekordboxFile,
    SourceTypeEntity.RekordboxSoundcloud,
    SourceTypeEntity.RekordboxTidal,
    SourceTypeEntity.RekordboxBeatport,
    SourceTypeEntity.RekordboxBeatsource,
)

/**
 * Sorts rows deterministically by `(source type name, idAtSource, id)`, splits off companion rows,
 * and pairs by index: k-th Rekordbox primary row maps to the k-th companion row, if any.
 * Every non-companion row becomes one logical group.
 */
internal fun logicalSourceGroups(sourceTracks: List<SourceTrackEntity>): List<SourceTrackLogicalGroup> {
    val companionEntityTypes = rekordboxCompanionEntityTypes

    val sortedRows = sourceTracks.sortedWith(
        compareBy<SourceTrackEntity> { it.sourceType.name }
            .thenBy { it.idAtSource }
            .thenBy { it.id },
    )

    // All five companion types share one index sequence, ordered by type name first.
    val companionEntityRows = sortedRows.filter { it.sourceType in companionEntityTypes }

    // Pairing is by sorted position, not by any shared id. With primaries [A, B] and companions
    // [C1], A gets C1 and B gets none. Companions beyond the primary count are dropped.
    val primaryEntityRowsWithCompanions = sortedRows
        .filter { it.sourceType == SourceTypeEntity.Rekordbox }
        .mapIndexed { index, primaryEntityRow ->
            primaryEntityRow to listOfNotNull(companionEntityRows.getOrNull(index))
        }
        .toMap()

    // Companion rows never form their own group. Non-Rekordbox rows get an empty companion list.
    val primaryEntityRows = sortedRows.filter { it.sourceType !in companionEntityTypes }

    return primaryEntityRows.map { primaryEntityRow ->
        SourceTrackLogicalGroup(
            primary = primaryEntityRow,
            companions = primaryEntityRowsWithCompanions[primaryEntityRow].orEmpty(),
        )
    }
}
