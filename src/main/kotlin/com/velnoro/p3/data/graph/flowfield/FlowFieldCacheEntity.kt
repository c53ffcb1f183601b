/*
 * Describes one row of the flow_field_artifacts table. cache_key is the primary key, so rows that
 * share it name the same record. The whole artifact is kept as JSON text beside its lookup
 * columns.
 */
package com.velnoro.p3.data.graph.flowfield

import androidx.room3.ColumnInfo
import androidx.room3.Entity
import androidx.room3.PrimaryKey

@Entity(tableName = "flow_field_artifacts")
data class FlowFieldCacheEntity(
    @PrimaryKey
    @ColumnInfo(name = "cache_key")
    val cacheKey: String,
    @ColumnInfo(name = "geometry_hash")
    val geometryHash: String,
    @ColumnInfo(name = "pipeline_version")
    val pipelineVersion: Int,
    @ColumnInfo(name = "layout_config_hash")
    val layoutConfigHash: String,
    @ColumnInfo(name = "artifact_version")
    val artifactVersion: Int,
    @ColumnInfo(name = "created_at_epoch_ms")
    val createdAtEpochMs: Long,
    @ColumnInfo(name = "artifact_json")
    val artifactJson: String,
)
