package com.velnoro.layout.domain.graph.flowfield

import kotlinx.coroutines.flow.Flow

/**
 * Reports whether the library is changing (e.g. a sync is running), so a flow-field
 * rebuild can be held back.
 */
interface FlowFieldChangeSource {
    fun observeChanged(): Flow<Boolean>
}
