/*
 * Merges local developer-option overrides, remote or beta flag flows, stale and tag flows, and
 * per-flag defaults into one read-only StateFlow per feature flag. Each property follows the same
 * path: resolveFlow picks the beta override state or the named remote flag, combine or resolve
 * layers the nullable local override on top, and stateIn shares the result eagerly in the given
 * scope. Some flags are gated on another flag's StateFlow, so declaration order matters. Live-sync
 * flags are built into a map keyed by registry flag keys and looked up through getFlagByName.
 */
package com.velnoro.app.platform.features

import com.velnoro.domain.sync.live.LiveSyncSupportRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Implementation of [DevOptionsFlagStateSource] that merges local
 * dev-option overrides, remote flags, beta overrides and built-in
 * defaults into one eagerly shared [StateFlow] per feature.
 *
 * For each flag a non-null local override wins; otherwise the value
 * falls back to the flag's remote or beta state, usually combined with
 * the flag's default.
 *
 * @param dataSource supplies the extra flows fed into [shouldShow].
 * @param remoteConfig remote flag store.
 * @param localFlags local overrides; a null value means no override.
 * @param overrideFlags state for the flags listed in [betaFlags].
 * @param scope coroutine scope used to `stateIn` the merged flows.
 */
public class FeatureFlagRepository(
    private val dataSource: DemoFeatureFlags,
    private val remoteConfig: DemoFlagStore,
    private val localFlags: DevOptionsFlagStore,
    private val overrideFlags: FeatureManager,
    private val scope: CoroutineScope,
) : DevOptionsFlagStateSource {

    /**
     * Null local value means no opinion and falls through to
     * [fallback]; an explicit false / true wins.
     */
    private fun resolve(
        local: Flow<Boolean?>,
        fallback: Flow<Boolean>,
    ): Flow<Boolean> = combine(local, fallback) { localOpinion, fallbackValue ->
        localOpinion ?: fallbackValue
    }

    // Beta flags read the override store; every other flag needs a remote name.
    private fun resolveFlow(
        flag: DevOptionsFlag,
        default: Boolean = false,
    ): StateFlow<Boolean> {
        // The beta check comes first, so a beta flag needs no remote name, and the default
        // argument is ignored for it.
        return if (flag in betaFlags) {
            overrideFlags.getFlagState(flag)
        } else {
            val remoteName = flag.remoteName
            // This runs during construction because property initializers call resolveFlow, so a
            // non-beta flag without a remote name makes the constructor throw
            // IllegalStateException.
            checkNotNull(remoteName) { "$flag has no remote flag" }
            remoteConfig.flagFlow(remoteName, default = default)
        }
    }

    /**
     * This is declared before spotifyEnabled so it is already set when that initializer reads it,
     * both as a combine input and as the initial stateIn value.
     */
    private val spotifyDefault = flagDefault(DevOptionsFlag.SPOTIFY)

    /**
     * combine emits only after all five inputs have produced a value, and until then readers see
     * the initial value. The lambda's remoteConfig parameter is the isStale value and shadows the
     * field. A non-null local override skips shouldShow entirely.
     */
    override val spotifyEnabled: StateFlow<Boolean> = combine(
        localFlags.spotifyOverride,
        MutableStateFlow(spotifyDefault),
        resolveFlow(DevOptionsFlag.SPOTIFY),
        remoteConfig.isStale,
        dataSource.spotifyTagFlow(),
    ) { localOverride, spotifyDef, remoteFlag, remoteConfig, spotifyTag ->
        localOverride ?: shouldShow(spotifyDef, remoteFlag, remoteConfig, spotifyTag)
    }.stateIn(scope, SharingStarted.Eagerly, spotifyDefault)

    /**
     * This uses the same five-input shape as the flag above. The default is wrapped in a
     * MutableStateFlow that nothing updates, so it acts as a constant input to combine.
     */
    override val tangleAccountEnabled: StateFlow<Boolean> = combine(
        localFlags.tangleAccountOverride,
        MutableStateFlow(flagDefault(DevOptionsFlag.TANGLE_ACCOUNT)),
        resolveFlow(DevOptionsFlag.TANGLE_ACCOUNT),
        remoteConfig.isStale,
        dataSource.tangleAccountTagFlow(),
    ) { localOverride, tangleAccountDef, remoteFlag, remoteConfig, tangleAccountTag ->
        localOverride ?: shouldShow(tangleAccountDef, remoteFlag, remoteConfig, tangleAccountTag)
    }.stateIn(scope, SharingStarted.Eagerly, flagDefault(DevOptionsFlag.TANGLE_ACCOUNT))

    /**
     * This is a fixed true flow, and nothing in this class ever sets it.
     */
    override val baselineFeatureEnabled: StateFlow<Boolean> = MutableStateFlow(true)

    override val contentCaptureEnabled: StateFlow<Boolean> = combine(
        localFlags.contentCaptureOverride,
        MutableStateFlow(flagDefault(DevOptionsFlag.CONTENT_CAPTURE)),
        resolveFlow(DevOptionsFlag.CONTENT_CAPTURE),
        remoteConfig.isStale,
        dataSource.contentCaptureTagFlow(),
    ) { localOverride, contentCaptureDef, remoteFlag, remoteConfig, contentCaptureTag ->
        localOverride ?: shouldShow(contentCaptureDef, remoteFlag, remoteConfig, contentCaptureTag)
    }.stateIn(scope, SharingStarted.Eagerly, flagDefault(DevOptionsFlag.CONTENT_CAPTURE))

    /**
     * This flag passes default true to the remote flow and also starts at true, so it reads as
     * enabled until the remote store says otherwise. If the flag is in betaFlags, that default is
     * not used.
     */
    override val localPermalinkSkipParseEnabled: StateFlow<Boolean> = resolve(
        localFlags.localPermalinkSkipParseOverride,
        resolveFlow(DevOptionsFlag.LOCAL_PERMALINK_SKIP_PARSE, default = true),
    ).stateIn(scope, SharingStarted.Eagerly, true)

    /**
     * Unlike the other five-input flags, this one feeds a literal false as the default rather than
     * calling flagDefault.
     */
    override val youtubeBackgroundPlaybackEnabled: StateFlow<Boolean> = combine(
        localFlags.youtubeBackgroundPlaybackOverride,
        MutableStateFlow(false),
        resolveFlow(DevOptionsFlag.YOUTUBE_BACKGROUND_PLAYBACK),
        remoteConfig.isStale,
        dataSource.youtubeBackgroundPlaybackTagFlow(),
    ) { localOverride, bgPlayDef, remoteFlag, remoteConfig, youtubeBackgroundPlaybackTag ->
        localOverride ?: shouldShow(bgPlayDef, remoteFlag, remoteConfig, youtubeBackgroundPlaybackTag)
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * The default and the remote value are ORed, so a true default cannot be turned off remotely,
     * only by a local false. For example, with default false, remote true and local null the
     * result is true, and with local false it is false.
     */
    override val combineTrackMatchingEnabled: StateFlow<Boolean> = combine(
        localFlags.combineTrackMatchingOverride,
        resolveFlow(DevOptionsFlag.COMBINE_TRACK_MATCHING),
    ) { localOverride, remoteEnabled ->
        localOverride ?: (flagDefault(DevOptionsFlag.COMBINE_TRACK_MATCHING) || remoteEnabled)
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        flagDefault(DevOptionsFlag.COMBINE_TRACK_MATCHING),
    )

    /**
     * This uses the same override-then-OR rule as the flag above.
     */
    override val ghostChangesEnabled: StateFlow<Boolean> = combine(
        localFlags.ghostChangesOverride,
        resolveFlow(DevOptionsFlag.GHOST_CHANGES),
    ) { localOverride, remoteEnabled ->
        localOverride ?: (flagDefault(DevOptionsFlag.GHOST_CHANGES) || remoteEnabled)
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        flagDefault(DevOptionsFlag.GHOST_CHANGES),
    )

    override val stableFeatureEnabled: StateFlow<Boolean> = MutableStateFlow(true)

    override val sonicCollectionEnabled: StateFlow<Boolean> = MutableStateFlow(true)

    override val defaultOnFeatureEnabled: StateFlow<Boolean> = MutableStateFlow(true)

    /**
     * inboxFediverseEnabled reads this StateFlow, so this declaration must stay above that one.
     * Otherwise the field would still be unset when the combine is built.
     */
    override val inboxEnabled: StateFlow<Boolean> = combine(
        localFlags.inboxOverride,
        resolveFlow(DevOptionsFlag.INBOX),
    ) { localOverride, remoteEnabled ->
        localOverride ?: (flagDefault(DevOptionsFlag.INBOX) || remoteEnabled)
    }.stateIn(scope, SharingStarted.Eagerly, flagDefault(DevOptionsFlag.INBOX))

    /**
     * inboxEnabled acts as a hard gate. If inbox is false the result is false even with a local
     * override of true, so local true with inbox false gives false. Its initial value is false,
     * not the flag default.
     */
    override val inboxFediverseEnabled: StateFlow<Boolean> = combine(
        localFlags.inboxFediverseOverride,
        resolveFlow(DevOptionsFlag.INBOX_FEDIVERSE),
        inboxEnabled,
    ) { localOverride, remoteEnabled, inboxEnabled ->
        inboxEnabled && (localOverride ?: (flagDefault(DevOptionsFlag.INBOX_FEDIVERSE) || remoteEnabled))
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * The gate input is the constant true sonicCollectionEnabled flow, so here the result reduces
     * to the usual override-then-OR rule.
     */
    override val bandcampSubsonicCollectionEnabled: StateFlow<Boolean> = combine(
        localFlags.bandcampSubsonicCollectionOverride,
        resolveFlow(DevOptionsFlag.BANDCAMP_SUBSONIC_COLLECTION),
        sonicCollectionEnabled,
    ) { localOverride, remoteEnabled, sonicCollectionEnabled ->
        sonicCollectionEnabled &&
            (localOverride ?: (flagDefault(DevOptionsFlag.BANDCAMP_SUBSONIC_COLLECTION) || remoteEnabled))
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        flagDefault(DevOptionsFlag.BANDCAMP_SUBSONIC_COLLECTION),
    )

    override val bandcampPurchaseDownloadsEnabled: StateFlow<Boolean> = combine(
        localFlags.bandcampPurchaseDownloadsOverride,
        resolveFlow(DevOptionsFlag.BANDCAMP_PURCHASE_DOWNLOADS),
    ) { localOverride, remoteEnabled ->
        localOverride ?: (flagDefault(DevOptionsFlag.BANDCAMP_PURCHASE_DOWNLOADS) || remoteEnabled)
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        flagDefault(DevOptionsFlag.BANDCAMP_PURCHASE_DOWNLOADS),
    )

    override val browserExtensionEnabled: StateFlow<Boolean> = combine(
        localFlags.browserExtensionOverride,
        resolveFlow(DevOptionsFlag.BROWSER_EXTENSION),
    ) { localOverride, remoteEnabled ->
        localOverride ?: (flagDefault(DevOptionsFlag.BROWSER_EXTENSION) || remoteEnabled)
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        flagDefault(DevOptionsFlag.BROWSER_EXTENSION),
    )

    /**
     * The default enters as a constant flow rather than being read inside the lambda, but the
     * result is the same: local override, otherwise default OR remote.
     */
    override val sharedPlaylistsEnabled: StateFlow<Boolean> = combine(
        localFlags.sharedPlaylistsOverride,
        MutableStateFlow(flagDefault(DevOptionsFlag.SHARED_PLAYLISTS)),
        resolveFlow(DevOptionsFlag.SHARED_PLAYLISTS),
    ) { localOverride, localFlag, remoteEnabled ->
        localOverride ?: (localFlag || remoteEnabled)
    }.stateIn(scope, SharingStarted.Eagerly, flagDefault(DevOptionsFlag.SHARED_PLAYLISTS))

    override val rekordboxLiveWriteEnabled: StateFlow<Boolean> = combine(
        localFlags.rekordboxLiveWriteOverride,
        resolveFlow(DevOptionsFlag.REKORDBOX_LIVE_WRITE),
    ) { localOverride, remoteEnabled ->
        localOverride ?: (flagDefault(DevOptionsFlag.REKORDBOX_LIVE_WRITE) || remoteEnabled)
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        flagDefault(DevOptionsFlag.REKORDBOX_LIVE_WRITE),
    )

    /**
     * A null local override falls through to the remote or beta state, and the flow starts at
     * false.
     */
    override val liveSyncEverywhereEnabled: StateFlow<Boolean> = resolve(
        localFlags.liveSyncEverywhereOverride,
        resolveFlow(DevOptionsFlag.LIVE_SYNC_EVERYWHERE),
    ).stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Per-adapter live-sync flags, keyed by the flag keys of
     * [LiveSyncSupportRegistry]. Each reads the remote flag
     * `enable-live-sync-<flagKey>`.
     */
    private val liveSyncFlags: Map<String, StateFlow<Boolean>> =
        buildMap<String, StateFlow<Boolean>> {
            // One eagerly shared flow is created per registry key. If a key appears twice, put
            // replaces the earlier entry. A non-null local value wins; otherwise the result is
            // flagDebugDefaultTrue ORed with the remote flag, and the flow starts at
            // flagDebugDefaultTrue.
            LiveSyncSupportRegistry.flagKeys.forEach { flagKey ->
                put(
                    flagKey,
                    combine(
                        localFlags.getFlagByName(flagKey),
                        remoteConfig.flagFlow("enable-live-sync-$flagKey", default = false),
                    ) { local, remote ->
                        local
                            ?: (flagDebugDefaultTrue || remote)
                    }.stateIn(
                        scope,
                        SharingStarted.Eagerly,
                        flagDebugDefaultTrue,
                    ),
                )
            }
        }

    /**
     * An unknown key returns a fresh MutableStateFlow(false) on each call. It is not cached, and
     * nothing ever updates it.
     */
    override fun getFlagByName(flagKey: String): StateFlow<Boolean> =
        liveSyncFlags[flagKey] ?: MutableStateFlow(false)

    /**
     * With no local opinion this falls back to the remote or beta state, and it starts at false.
     */
    override val storePurchaseDemoEnabled: StateFlow<Boolean> = resolve(
        localFlags.storePurchaseDemoOverride,
        resolveFlow(DevOptionsFlag.STORE_PURCHASE_DEMO),
    ).stateIn(scope, SharingStarted.Eagerly, false)

    override val labelStoreDemoEnabled: StateFlow<Boolean> = resolve(
        localFlags.labelStoreDemoOverride,
        resolveFlow(DevOptionsFlag.LABEL_STORE_DEMO),
    ).stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * These are fixed true flows with no local or remote input.
     */
    override val permanentFeatureEnabled: StateFlow<Boolean> = MutableStateFlow(true)
    override val constantFeatureEnabled: StateFlow<Boolean> = MutableStateFlow(true)

    /**
     * This flag has local input only: there is no remote flag, and null becomes false.
     */
    override val localToggleEnabled: StateFlow<Boolean> =
        localFlags.localToggleOverride
            .map { it ?: false }
            .stateIn(scope, SharingStarted.Eagerly, false)

    override val localOptInEnabled: StateFlow<Boolean> =
        localFlags.localOptInOverride
            .map { it ?: false }
            .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * This uses the same rule as the other two-input flags: a local override wins, otherwise
     * default OR remote.
     */
    override val soundSimilarityEnabled: StateFlow<Boolean> = combine(
        localFlags.soundSimilarityOverride,
        resolveFlow(DevOptionsFlag.SOUND_SIMILARITY),
    ) { localOverride, remoteEnabled ->
        localOverride ?: (flagDefault(DevOptionsFlag.SOUND_SIMILARITY) || remoteEnabled)
    }.stateIn(
        scope,
        SharingStarted.Eagerly,
        flagDefault(DevOptionsFlag.SOUND_SIMILARITY),
    )

    /**
     * This flag reads no remote state. A null local override falls back to the flag default, which
     * is also the initial value.
     */
    override val audioFingerprintsEnabled: StateFlow<Boolean> =
        localFlags.audioFingerprintsOverride
            .map {
                it
                    ?: flagDefault(DevOptionsFlag.AUDIO_FINGERPRINTS)
            }
            .stateIn(
                scope,
                SharingStarted.Eagerly,
                flagDefault(DevOptionsFlag.AUDIO_FINGERPRINTS),
            )

    /**
     * This is a fixed true flow, like the other constant flags above.
     */
    override val fixedFeatureEnabled: StateFlow<Boolean> = MutableStateFlow(true)

    /**
     * This flag has local input only: null becomes false, and the flow starts at false.
     */
    override val localSwitchEnabled: StateFlow<Boolean> =
        localFlags.localSwitchOverride
            .map { it ?: false }
            .stateIn(scope, SharingStarted.Eagerly, false)

    companion object
}
