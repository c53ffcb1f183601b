/*
 * Reactivates sources of one keychain platform by mapping the platform to a source type and
 * checking each source of that type against two signals: its stored status and a snapshot of
 * current sync errors. Qualifying sources are set Active and then synced without forcing.
 */
package com.velnoro.p3.platform.keychain

import com.velnoro.p3.api.keychain.KeychainPlatform
import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceRepository
import com.velnoro.djlibrary.domain.core.SourceStatus
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.app.domain.sync.BackgroundSyncService
import com.velnoro.music.platform.opensubsonic.hasStoredAccount
import com.velnoro.p3.platform.sync.SyncEvent

/**
 * Walks every configured source for the [SourceType] matching a keychain platform and,
 * if it's currently flagged as Unauthorised or has an Unauthorized sync error, flips it back to
 * Active and kicks off a sync. OpenSubsonic sources without a stored account are skipped.
 */
class KeychainSourceReactivator(
    private val sourceRepository: SourceRepository,
    private val syncService: BackgroundSyncService,
    private val preferences: PreferencesRepository,
) {
    suspend fun reactivate(platform: KeychainPlatform) {
        val type = platform.toSourceType()
        // Read once before the loop, so errors emitted while the loop runs are not considered for
        // this call.
        val blockedSyncs = syncService.syncErrors
            .value
        sourceRepository.getByType(type).forEach { info ->
            val alreadyFlagged = info.status == SourceStatus.Unauthorised
            val syncStateFlagged = blockedSyncs.any { (sourceId, event) ->
                sourceId == info.source.id && event is SyncEvent.Failed.Unauthorized
            }
            // Either signal alone is enough, so a source whose stored status is still Active but
            // has an Unauthorized failure is also updated and resynced.
            if (!alreadyFlagged && !syncStateFlagged) return@forEach
            val subsonic = info.source as? Source.OpenSubsonic
            // Checked before any write, so a skipped server source keeps its current status and no
            // sync starts.
            if (subsonic != null &&
                !hasStoredAccount(preferences, subsonic)
            ) return@forEach

            sourceRepository.updateStatusAndDate(info.source.id, SourceStatus.Active)
            syncService.sync(info.source, forced = false)
        }
    }

    /**
     * Without an else branch, a new KeychainPlatform value will not compile until it is mapped
     * here.
     */
    private fun KeychainPlatform.toSourceType(): SourceType = when (this) {
        KeychainPlatform.Spotify -> SourceType.Spotify
        KeychainPlatform.Tidal -> SourceType.Tidal
        KeychainPlatform.YouTube -> SourceType.YouTube
        KeychainPlatform.SoundCloud -> SourceType.Soundcloud
        KeychainPlatform.Discogs -> SourceType.Discogs
        KeychainPlatform.Bandcamp -> SourceType.Bandcamp
        KeychainPlatform.MusicServers -> SourceType.OpenSubsonic
    }
}
