package com.velnoro.djlibrary.domain.core

object SearchTagMatcher {
    /** The one instance, for callers that reach it as `SearchTagMatcher.instance`. */
    val instance: SearchTagMatcher get() = this

    /**
     * Same Tangle source id 0 as other saved tags; only idAtSource tells them apart.
     */
    fun isSearchTag(sourceType: SourceType, sourceId: Long, tagIdAtSource: String): Boolean {
        return sourceType == SourceType.Tangle &&
            sourceId == 0L &&
            tagIdAtSource == "saved-from-search"
    }
}
