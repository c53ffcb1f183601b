/*
 * Contract for observing data-topic sets as Long flows or reading a Long version; the companion
 * holds a five-second timeout.
 */
package com.velnoro.djlibrary.domain.core

import kotlinx.coroutines.flow.Flow
import kotlin.time.Duration.Companion.seconds

interface TopicObserver {
    fun observe(topics: Set<DataTopic>): Flow<Long>

    fun observeEach(topics: Set<DataTopic>): Flow<Long>

    fun version(topics: Set<DataTopic>): Long

    companion object {
        val TIMEOUT = 5.seconds
    }
}
