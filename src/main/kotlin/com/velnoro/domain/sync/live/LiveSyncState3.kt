/*
 * Combines feature flags, stored preferences and Rekordbox readiness into state flows that end in
 * one LiveMode of active sources and selected ids. Source toggles and id selections are written
 * through the preferences repository and come back through its observed flows, so a write reaches
 * syncState only once those flows emit. A separate in-memory map holds pending held lists. Every
 * derived flow starts eagerly in the given scope with an empty or false value until its inputs
 * emit.
 */
package com.velnoro.domain.sync.live

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.app.platform.features.DevOptionsFlagStateSource
import com.velnoro.platform.rekordbox.RekordboxAvailability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class LiveSyncState3(
    features: DevOptionsFlagStateSource,
    rekordbox: RekordboxAvailability,
    private val preferences: PreferencesRepository,
    scope: CoroutineScope,
) {
    /**
     * Each of these sources needs a flagKey, because selectedSources calls requireNotNull on it
     * and would throw while the class is being built.
     */
    private val sources = LiveSyncSupportRegistry.supports.filter { it.usesPollingOrBrowserExtension() }

    val available: StateFlow<Boolean> = features.liveSyncEverywhereEnabled

    // flags[0] is the master switch; flags[i + 1] belongs to sources[i].
    val selectedSources: StateFlow<Set<SourceType>> =
        combine((listOf(features.liveSyncEverywhereEnabled) + sources.map { features.getFlagByName(requireNotNull(it.flagKey)) })) { flags ->
            if (!flags[0]) emptySet()
            else sources.filterIndexed { i, _ -> flags[i + 1] }.map { it.sourceType }.toSet()
        }.stateIn(scope, SharingStarted.Eagerly, emptySet())

	    // Sources the user has switched off; unknown names are skipped.
	    val storedSources: StateFlow<Set<SourceType>> =
	        preferences.observeDisabledSourceNames()
	            .map { names -> names.mapNotNull { name -> SourceType.entries.firstOrNull { it.name == name } }.toSet() }
	            .stateIn(scope, SharingStarted.Eagerly, emptySet())

	    val activeSources: StateFlow<Set<SourceType>> =
	        combine(selectedSources, storedSources, rekordbox.ready) { selected, stored, rekordboxReady ->
	            buildSet {
	                // Rekordbox is added whenever it reports ready, even with the master switch
	                // off or its name disabled; for example selected {A, B}, stored {B} and ready
	                // give {Rekordbox, A}.
	                if (rekordboxReady) add(SourceType.Rekordbox)
	                addAll(selected - stored)
	            }
	        }
	            .stateIn(scope, SharingStarted.Eagerly, emptySet())

    val filesAvailable: StateFlow<Boolean> =
        combine(features.liveSyncEverywhereEnabled, features.getFlagByName("files")) { a, b -> a && b }
            .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Stored ids stay in preferences but read as an empty set while the files flag or the master
     * switch is off.
     */
    val selectedIds: StateFlow<Set<Long>> =
        combine(filesAvailable, preferences.observeSelectedIds()) { files, ids ->
            if (files) ids else emptySet()
        }.stateIn(scope, SharingStarted.Eagerly, emptySet())

    val syncState: StateFlow<LiveMode> =
        combine(activeSources, selectedIds) { active, ids -> LiveMode(active, ids) }
            .stateIn(scope, SharingStarted.Eagerly, LiveMode(emptySet(), emptySet()))

    /**
     * Keyed by sourceId and tagIdAtSource, so adding a record with an existing pair replaces the
     * earlier one.
     */
    private val mutablePending = MutableStateFlow<Map<Pair<Long, String>, LiveSyncHeldList>>(emptyMap())
    val pending = mutablePending.asStateFlow()

	    /**
	     * Enabling removes the name from the disabled set and disabling adds it, so repeating a
	     * call leaves the stored set unchanged.
	     */
	    fun setSourceEnabled(type: SourceType, enabled: Boolean) {
	        val set = preferences.disabledSourceNames()
	        preferences.setDisabledSourceNames(if (enabled) set - type.name else set + type.name)
	    }

	    fun isSourceActive(type: SourceType): Boolean = type in activeSources.value
	    fun setSelected(id: Long, selected: Boolean) {
	        val set = preferences.selectedIdSet()
	        preferences.setSelectedIds(if (selected) set + id else set - id)
	    }

    fun addPending(record: LiveSyncHeldList) {
        mutablePending.update { it + ((record.sourceId to record.tagIdAtSource) to record) }
    }

    fun removePending(id: Long, tag: String) {
        mutablePending.update { it - (id to tag) }
    }

    fun containsPending(id: Long, tag: String): Boolean = (id to tag) in mutablePending.value
}
