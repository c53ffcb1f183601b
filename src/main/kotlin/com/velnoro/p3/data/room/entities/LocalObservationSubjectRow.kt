/*
 * Room result shape, not a table, pairing a row id with a nullable local observation subject id.
 */
package com.velnoro.p3.data.room.entities

import androidx.room3.ColumnInfo

data class LocalObservationSubjectRow(
    @ColumnInfo(name = "id") val id: Long,
    @ColumnInfo(name = "local_observation_subject_id") val localObservationSubjectId: String?,
)
