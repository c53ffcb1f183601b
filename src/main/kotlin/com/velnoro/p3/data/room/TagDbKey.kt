/*
 * Builds the flat key for a tag's database row from the tag's nested source reference: the source
 * type as an entity, the source instance id, and the tag's id at that source.
 */
package com.velnoro.p3.data.room

import com.velnoro.p3.data.room.entities.SourceTypeEntity
import com.velnoro.p3.data.room.mappers.toEntity
import com.velnoro.djlibrary.domain.core.Tag

data class TagDbKey(
    val tagSource: SourceTypeEntity,
    val sourceId: Long,
    val tagIdAtSource: String
)

fun Tag.toDbKey(): TagDbKey =
    TagDbKey(
        tagSource = this.source.source.type.toEntity(),
        sourceId = this.source.source.id,
        tagIdAtSource = this.source.id
    )
