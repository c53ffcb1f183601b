/*
 * Serializable key naming a tag by source type, source id and the tag's id at that source; it can
 * be compared with another key or with a Tag.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.serialization.Serializable

@Serializable data class DefaultTagId(val sourceType: SourceType, val sourceId: Long, val tagIdAtSource: String) {
	fun matches(other: DefaultTagId): Boolean = sourceType == other.sourceType && sourceId == other.sourceId && tagIdAtSource == other.tagIdAtSource
	/**
	 * Reads the same three fields that fromTag copies, so fromTag(t) always matches t.
	 */
	fun matches(tag: Tag): Boolean = sourceType == tag.source.source.type && sourceId == tag.source.source.id && tagIdAtSource == tag.source.id

	companion object {
		fun fromTag(tag: Tag): DefaultTagId = DefaultTagId(tag.source.source.type, tag.source.source.id, tag.source.id)
	}
}
