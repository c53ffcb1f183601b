/*
 * Identifies an album at one source; the scorer compares these triples.
 */
package com.velnoro.domain.merge

import com.velnoro.p3.data.room.entities.SourceTypeEntity

data class AlbumSourceIdentity(
    val albumSource: SourceTypeEntity,
    val albumIdAtSource: String,
    val sourceId: Long,
)
