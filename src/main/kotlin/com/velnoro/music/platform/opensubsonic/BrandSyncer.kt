/*
 * Republishes the source-id-to-brand map to the registry whenever the OpenSubsonic sources or the
 * accounts change, from a coroutine that starts at construction and runs until the scope is
 * cancelled.
 */
package com.velnoro.music.platform.opensubsonic

import com.velnoro.djlibrary.domain.core.Source
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

class BrandSyncer(
    sources: () -> Flow<List<Source.OpenSubsonic>>,
    accounts: StateFlow<List<OpenSubsonicAccount>>,
    scope: CoroutineScope,
    registry: MusicServerBrandRegistry = MusicServerBrandRegistry,
) {
    init {
        scope.launch {
            // Nothing is published until both flows have emitted at least once, and equal maps are
            // not republished.
            combine(sources(), accounts) { list, accs ->
                musicServerBrandsBySourceId(list, accs)
            }.distinctUntilChanged().collect { registry.publish(it) }
        }
    }
}
