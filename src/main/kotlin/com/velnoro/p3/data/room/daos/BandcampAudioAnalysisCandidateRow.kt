package com.velnoro.p3.data.room.daos

import androidx.room3.ColumnInfo

/** Candidate row pairing a parent track with its Bandcamp source track for audio analysis. */
data class BandcampAudioAnalysisCandidateRow(
    @ColumnInfo(name = "parentTrackId") val parentTrackId: Long,
    @ColumnInfo(name = "parentBpm") val parentBpm: Float?,
    @ColumnInfo(name = "parentKey") val parentKey: String?,
    @ColumnInfo(name = "sourceTrackId") val sourceTrackId: Long,
    @ColumnInfo(name = "idAtSource") val idAtSource: String,
    @ColumnInfo(name = "sourceBpm") val sourceBpm: Float?,
    @ColumnInfo(name = "sourceKey") val sourceKey: String?,
    @ColumnInfo(name = "audioUrl") val audioUrl: String,
)
