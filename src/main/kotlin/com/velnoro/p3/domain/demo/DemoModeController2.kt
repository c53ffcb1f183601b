/*
 * Gates demo mode: activate seeds the demo library only when no tracks exist and every source is
 * of Tangle type, and deactivate clears it. After a successful activator call, each writes the
 * flag to PreferencesRepository and to the enabled StateFlow, which starts from the stored value.
 */
package com.velnoro.p3.domain.demo

import arrow.core.Either
import com.velnoro.p3.data.room.daos.TrackDao
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Decides when demo mode may be enabled.
 */
class DemoModeController2(
    private val sourceRepository: SourceRepository,
    private val tracks: TrackDao,
    private val preferences: PreferencesRepository,
    private val activator: DemoModeController,
) {
    /**
     * Read once at construction; later changes reach this flow only through activate and
     * deactivate.
     */
    private val mutableEnabled = MutableStateFlow(preferences.getDemoModeActive())

    val enabled: StateFlow<Boolean> = mutableEnabled.asStateFlow()

    /**
     * Activates the bundled demo library when real imported sources or tracks do not exist.
     */
    suspend fun activate(): ActivationResult {
        // first() takes a single snapshot of the observed sources instead of collecting them.
        val existingSources = sourceRepository.observeAll().first()
        // Sources of type Tangle are ignored here, and any other type blocks activation.
        val hasRealImportedSources = existingSources.any { it.source.type != SourceType.Tangle }
        val hasAnyTracks = tracks.countTracks() > 0

        if (hasRealImportedSources || hasAnyTracks) {
            getLogger().info("DemoModeController") { describeIgnored(hasRealImportedSources, hasAnyTracks) }
            return ActivationResult.BlockedByExistingSources
        }

        // A Left from seeding returns Failed and leaves both the flag and the preference
        // unchanged.
        return when (activator.seedDemoLibrary()) {
            is Either.Left -> ActivationResult.Failed
            is Either.Right -> {
                preferences.setDemoModeActive(true)
                mutableEnabled.value = true
                ActivationResult.Activated
            }
        }
    }

    /**
     * Returns false on a Left, leaving demo mode flagged as active.
     */
    suspend fun deactivate(): Boolean =
        when (activator.clearDemoLibrary()) {
            is Either.Left -> false
            is Either.Right -> {
                preferences.setDemoModeActive(false)
                mutableEnabled.value = false
                true
            }
        }

    private fun describeIgnored(hasRealImportedSources: Boolean, hasAnyTracks: Boolean): String =
        "Ignoring demo activation because the library is not empty. " +
            "hasRealImportedSources=$hasRealImportedSources hasAnyTracks=$hasAnyTracks"
}
