/*
 * Holds in-memory Dev Options overrides as nullable booleans, each starting at null. Every named
 * override has one private MutableStateFlow, written only by its matching setter and published as
 * a read-only StateFlow view, so collectors see each change but cannot write. A second map, keyed
 * by name, covers the keys the live sync registry lists and is read through getFlagByName and
 * written through setFlagByName. Nothing here is persisted, so a new instance starts with every
 * override unset.
 */
package com.velnoro.app.platform.features

import com.velnoro.domain.sync.live.LiveSyncSupportRegistry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DevOptionsFlagStore {
    /**
     * Null is the starting value and a setter may put it back, giving three states: unset, true or
     * false.
     */
    private val flag1Source = MutableStateFlow<Boolean?>(null)
    /**
     * asStateFlow wraps this same source, so the view updates as soon as setSpotifyOverride runs.
     */
    val spotifyOverride: StateFlow<Boolean?> = flag1Source.asStateFlow()

    private val flag2Source = MutableStateFlow<Boolean?>(null)
    val tangleAccountOverride: StateFlow<Boolean?> = flag2Source.asStateFlow()

    private val flag3Source = MutableStateFlow<Boolean?>(null)
    val contentCaptureOverride: StateFlow<Boolean?> = flag3Source.asStateFlow()

    private val flag4Source = MutableStateFlow<Boolean?>(null)
    val localPermalinkSkipParseOverride: StateFlow<Boolean?> = flag4Source.asStateFlow()

    private val flag5Source = MutableStateFlow<Boolean?>(null)
    val youtubeBackgroundPlaybackOverride: StateFlow<Boolean?> = flag5Source.asStateFlow()

    private val flag6Source = MutableStateFlow<Boolean?>(null)
    val combineTrackMatchingOverride: StateFlow<Boolean?> = flag6Source.asStateFlow()

    private val flag7Source = MutableStateFlow<Boolean?>(null)
    val ghostChangesOverride: StateFlow<Boolean?> = flag7Source.asStateFlow()

    private val flag8Source = MutableStateFlow<Boolean?>(null)
    val inboxOverride: StateFlow<Boolean?> = flag8Source.asStateFlow()

    private val flag9Source = MutableStateFlow<Boolean?>(null)
    val inboxFediverseOverride: StateFlow<Boolean?> = flag9Source.asStateFlow()

    private val flag10Source = MutableStateFlow<Boolean?>(null)
    val bandcampSubsonicCollectionOverride: StateFlow<Boolean?> = flag10Source.asStateFlow()

    private val flag11Source = MutableStateFlow<Boolean?>(null)
    val bandcampPurchaseDownloadsOverride: StateFlow<Boolean?> = flag11Source.asStateFlow()

    private val flag12Source = MutableStateFlow<Boolean?>(null)
    val browserExtensionOverride: StateFlow<Boolean?> = flag12Source.asStateFlow()

    private val flag13Source = MutableStateFlow<Boolean?>(null)
    val sharedPlaylistsOverride: StateFlow<Boolean?> = flag13Source.asStateFlow()

    private val flag14Source = MutableStateFlow<Boolean?>(null)
    val rekordboxLiveWriteOverride: StateFlow<Boolean?> = flag14Source.asStateFlow()

    private val flag15Source = MutableStateFlow<Boolean?>(null)
    val liveSyncEverywhereOverride: StateFlow<Boolean?> = flag15Source.asStateFlow()

    private val flag16Source = MutableStateFlow<Boolean?>(null)
    val storePurchaseDemoOverride: StateFlow<Boolean?> = flag16Source.asStateFlow()

    private val flag17Source = MutableStateFlow<Boolean?>(null)
    val labelStoreDemoOverride: StateFlow<Boolean?> = flag17Source.asStateFlow()

    private val flag18Source = MutableStateFlow<Boolean?>(null)
    val localToggleOverride: StateFlow<Boolean?> = flag18Source.asStateFlow()

    private val flag19Source = MutableStateFlow<Boolean?>(null)
    val localOptInOverride: StateFlow<Boolean?> = flag19Source.asStateFlow()

    private val flag20Source = MutableStateFlow<Boolean?>(null)
    val soundSimilarityOverride: StateFlow<Boolean?> = flag20Source.asStateFlow()

    private val flag21Source = MutableStateFlow<Boolean?>(null)
    val audioFingerprintsOverride: StateFlow<Boolean?> = flag21Source.asStateFlow()

    /**
     * Each override follows the same pattern, so a new flag needs a source, a view and a setter
     * together.
     */
    private val flag22Source = MutableStateFlow<Boolean?>(null)
    val localSwitchOverride: StateFlow<Boolean?> = flag22Source.asStateFlow()

    /**
     * Built once at construction from the registry's keys, so the key set is fixed for this
     * instance; a key listed twice maps to a single flow.
     */
    private val _flagMap = LiveSyncSupportRegistry.flagKeys
        .associateWith { MutableStateFlow<Boolean?>(null) }

    /**
     * For a listed key, returns a read-only view of that key's shared flow. For an unknown key, it
     * returns a new null flow on each call that no setter can reach, so that flow stays null.
     */
    fun getFlagByName(name: String): StateFlow<Boolean?> =
        _flagMap[name]?.asStateFlow() ?: MutableStateFlow(null)

    /**
     * StateFlow value writes are atomic, so setters may run on any thread; writing a value equal
     * to the current one emits nothing.
     */
    fun setSpotifyOverride(value: Boolean?) {
        flag1Source.value = value
    }

    fun setTangleAccountOverride(value: Boolean?) {
        flag2Source.value = value
    }

    fun setContentCaptureOverride(value: Boolean?) {
        flag3Source.value = value
    }

    fun setLocalPermalinkSkipParseOverride(value: Boolean?) {
        flag4Source.value = value
    }

    fun setYoutubeBackgroundPlaybackOverride(value: Boolean?) {
        flag5Source.value = value
    }

    fun setCombineTrackMatchingOverride(value: Boolean?) {
        flag6Source.value = value
    }

    fun setGhostChangesOverride(value: Boolean?) {
        flag7Source.value = value
    }

    fun setInboxOverride(value: Boolean?) {
        flag8Source.value = value
    }

    fun setInboxFediverseOverride(value: Boolean?) {
        flag9Source.value = value
    }

    fun setBandcampSubsonicCollectionOverride(value: Boolean?) {
        flag10Source.value = value
    }

    fun setBandcampPurchaseDownloadsOverride(value: Boolean?) {
        flag11Source.value = value
    }

    fun setBrowserExtensionOverride(value: Boolean?) {
        flag12Source.value = value
    }

    fun setSharedPlaylistsOverride(value: Boolean?) {
        flag13Source.value = value
    }

    fun setRekordboxLiveWriteOverride(value: Boolean?) {
        flag14Source.value = value
    }

    fun setLiveSyncEverywhereOverride(value: Boolean?) {
        flag15Source.value = value
    }

    fun setStorePurchaseDemoOverride(value: Boolean?) {
        flag16Source.value = value
    }

    fun setLabelStoreDemoOverride(value: Boolean?) {
        flag17Source.value = value
    }

    fun setLocalToggleOverride(value: Boolean?) {
        flag18Source.value = value
    }

    fun setLocalOptInOverride(value: Boolean?) {
        flag19Source.value = value
    }

    fun setSoundSimilarityOverride(value: Boolean?) {
        flag20Source.value = value
    }

    fun setAudioFingerprintsOverride(value: Boolean?) {
        flag21Source.value = value
    }

    /**
     * Each setter writes only its own source, so changing one override never touches another.
     */
    fun setLocalSwitchOverride(value: Boolean?) {
        flag22Source.value = value
    }

    /**
     * An unknown name is ignored with no error, so a mistyped key leaves every value unchanged.
     */
    fun setFlagByName(name: String, value: Boolean?) {
        _flagMap[name]?.value = value
    }
}
