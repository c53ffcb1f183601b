package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType

/**
 * Which sources sync live: file sources are selected by id, all other
 * sources by their type.
 */
data class LiveMode(
    val types: Set<SourceType>,
    val fileSourceIds: Set<Long>,
) {
    /**
     * File sources match only by id, so a file source whose type is in types is still excluded.
     */
    fun includes(source: Source): Boolean = when (source) {
        is Source.File -> source.id in fileSourceIds
        else -> source.type in types
    }
}
