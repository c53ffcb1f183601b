package com.velnoro.p3.domain.sharedplaylist

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

/**
 * Local-state → report-refresh. Whenever a synced shared-playlist topic
 * changes on the topic bus, every shared list this coordinator tracks
 * gets a refresh.
 *
 * The [drop] skips the first emitted value, so only later changes
 * trigger a refresh.
 */
@OptIn(FlowPreview::class)
internal suspend fun SharedPlaylistCoordinator.refreshOnLocalStateChange() {
    topicBus
        .observeEach(defaults.syncTopics)
        .drop(1)
        .debounce(defaults.localChangeDebounce)
        .collect {
            // The keys are read at collect time, so lists added during the debounce are refreshed
            // too; an empty map refreshes nothing.
            localStates.value.keys.forEach { refreshPlaylist(it) }
        }
}
