package com.velnoro.app.domain.sync

import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet

/**
 * Maintains a map of Source to cached [CombinedList]. Returns the cached instance or a created and
 * stored instance, if the requested [Source.type] is in the passed in [sourceTypes]; else null.
 */
class SourceCache(
    private val sourceTypes: Set<SourceType>,
    private val create: (Source) -> CombinedList,
) {
    /**
     * Holds an immutable map that is swapped atomically, so reads need no lock.
     */
    private val cache = MutableStateFlow(mapOf<Source, CombinedList>())

    fun supportsType(type: SourceType) = sourceTypes.contains(type)

    fun getOrCreate(source: Source): CombinedList? =
        when {
            // Unsupported types are never created or cached.
            !supportsType(source.type) -> null
            else -> cache.value[source] ?: run {
                // Created once; a concurrent insert for the same source wins over this instance.
                val created = create(source)
                // Under contention, create may run more than once; only the first stored instance
                // is kept.
                val finalMap = cache.updateAndGet { map ->
                    if (map.containsKey(source)) map else {
                        map + (source to created)
                    }
                }
                // Cannot fail, because the returned map always contains source.
                finalMap.getValue(source)
            }
        }

    /**
     * Returns a copy, so later inserts do not appear in it.
     */
    fun getValues(): List<CombinedList> {
        return cache.value.values.toList()
    }
}
