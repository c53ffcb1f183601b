/*
 * Keeps source keys for every type in one flat preference list, each entry prefixed with its type
 * name and a colon.
 */
package com.velnoro.app.domain.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceType

class SourceKeyStore(
    private val preferencesRepository: PreferencesRepository
) {
    // Entries are stored as "<source type name>:<source key>".
    fun getSourceKeys(sourceType: SourceType): Set<String> {
        // Example: for type YouTube, the entry "YouTube:abc" yields "abc", and entries with any
        // other prefix are dropped.
        val prefix = "${sourceType.name}:"
        return preferencesRepository.sourceKeyEntries()
            .mapNotNull { entry ->
                entry.takeIf { it.startsWith(prefix) }?.removePrefix(prefix)
            }
            .toSet()
    }

    fun hasSourceKey(sourceType: SourceType, sourceKey: String): Boolean {
        return getSourceKeys(sourceType).contains(sourceKey)
    }

    fun addSourceKeys(sourceType: SourceType, sourceKeys: Collection<String>) {
        // An empty input returns early and leaves the stored entries untouched.
        if (sourceKeys.isEmpty()) return
        val existing = preferencesRepository.sourceKeyEntries()
        val additions = sourceKeys.map { "${sourceType.name}:$it" }
        // New entries are appended after the existing ones without being checked against them.
        preferencesRepository.setSourceKeyEntries(existing + additions)
    }
}
