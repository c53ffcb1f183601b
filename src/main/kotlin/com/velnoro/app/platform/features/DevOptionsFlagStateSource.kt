/*
 * Exposes each Dev Options flag as a read-only StateFlow of its on/off state, plus a lookup by
 * string name. Implementers supply the abstract properties. The default functions and getters
 * further down only hand back those same flows under other names, so they hold no state of their
 * own and follow whatever the primary property emits. Collectors get the current value first, then
 * each change.
 */
package com.velnoro.app.platform.features

import kotlinx.coroutines.flow.StateFlow

/**
 * Observable states of the Dev Options flags.
 */
interface DevOptionsFlagStateSource {
    val spotifyEnabled: StateFlow<Boolean>

    val tangleAccountEnabled: StateFlow<Boolean>

    val baselineFeatureEnabled: StateFlow<Boolean>

    val contentCaptureEnabled: StateFlow<Boolean>

    val localPermalinkSkipParseEnabled: StateFlow<Boolean>

    val youtubeBackgroundPlaybackEnabled: StateFlow<Boolean>

    val combineTrackMatchingEnabled: StateFlow<Boolean>

    val ghostChangesEnabled: StateFlow<Boolean>

    val stableFeatureEnabled: StateFlow<Boolean>

    val sonicCollectionEnabled: StateFlow<Boolean>

    val defaultOnFeatureEnabled: StateFlow<Boolean>

    val inboxEnabled: StateFlow<Boolean>

    val inboxFediverseEnabled: StateFlow<Boolean>

    val bandcampSubsonicCollectionEnabled: StateFlow<Boolean>

    val bandcampPurchaseDownloadsEnabled: StateFlow<Boolean>

    val browserExtensionEnabled: StateFlow<Boolean>

    val sharedPlaylistsEnabled: StateFlow<Boolean>

    val rekordboxLiveWriteEnabled: StateFlow<Boolean>

    val liveSyncEverywhereEnabled: StateFlow<Boolean>

    /**
     * Looks up a flag's flow by string key instead of a typed property; what an unknown name
     * yields is left to the implementer.
     */
    fun getFlagByName(name: String): StateFlow<Boolean>

    val storePurchaseDemoEnabled: StateFlow<Boolean>

    val labelStoreDemoEnabled: StateFlow<Boolean>

    val permanentFeatureEnabled: StateFlow<Boolean>

    val constantFeatureEnabled: StateFlow<Boolean>

    val localToggleEnabled: StateFlow<Boolean>

    val localOptInEnabled: StateFlow<Boolean>

    val soundSimilarityEnabled: StateFlow<Boolean>

    val audioFingerprintsEnabled: StateFlow<Boolean>

    val fixedFeatureEnabled: StateFlow<Boolean>

    val localSwitchEnabled: StateFlow<Boolean>

    // The names other callers use for the flags above.

    fun spotifyEnabled(): StateFlow<Boolean> = spotifyEnabled

    /**
     * Returns the very same flow instance, so a change in sonicCollectionEnabled shows here too;
     * overriding only one of the pair would split them.
     */
    fun musicServerEnabled(): StateFlow<Boolean> = sonicCollectionEnabled

    fun liveWriteEnabled(): StateFlow<Boolean> = rekordboxLiveWriteEnabled

    fun captureQueueEnabled(): StateFlow<Boolean> = contentCaptureEnabled

    /**
     * Property-style aliases work the same way: the getter runs on each read and returns the
     * primary flow.
     */
    val soundMapEnabled: StateFlow<Boolean>
        get() = soundSimilarityEnabled

    val fingerprintMatchingEnabled: StateFlow<Boolean>
        get() = audioFingerprintsEnabled

    // PlayOn connects only while both of its local-only switches are on.
    val playOnEnabled: StateFlow<Boolean>
        get() = localToggleEnabled

    val playOnAllowed: StateFlow<Boolean>
        get() = localOptInEnabled
}

/** The name the capture code uses for [DevOptionsFlagStateSource]. */
typealias FeatureFlagController = DevOptionsFlagStateSource
