/*
 * Holds one tag's source key together with its optional link group id.
 */
package com.velnoro.p3.data.room.daos

import com.velnoro.p3.data.room.entities.SourceTypeEntity

data class TagLinkGroupLookupRow(
    val tagSource: SourceTypeEntity,
    val sourceId: Long,
    val tagIdAtSource: String,
    val linkGroupId: Long?,
)
