/*
 * Declares the contract through which the app reads and writes its persisted settings: sign-in
 * state for each music platform, library and backup paths, collection-sync cursors and flags,
 * update, analytics and window choices. Most settings are an abstract getter and setter over one
 * stored value, so the implementation decides storage, defaults and null handling. The bodied
 * members near the end only forward to those abstract ones, so several names read or write one and
 * the same value. Changes surface as flows such as revisions(), and blocks of work can be handed
 * to runWithoutNotifying or enqueue.
 */
package com.velnoro.p3.domain

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.BandcampSyncLists
import com.velnoro.p3.platform.subsonic.SubsonicCredentials
import com.velnoro.p3.platform.tangle.HomeDirectory
import com.velnoro.p3.platform.tangle.PathExpander
import java.util.UUID
import kotlinx.coroutines.flow.Flow

/**
 * The app's settings store: platform sign-ins, library, sync, update, analytics and UI choices.
 * [com.velnoro.app.data.preferences.SettingsPreferencesRepository] keeps them in
 * multiplatform-settings.
 */
@Suppress("TooManyFunctions")
interface PreferencesRepository {
    /**
     * The setter accepts null, so the override can be removed again; backupsFolder reads this same
     * value.
     */
    fun getBackupsDirOverride(): String?

    fun setBackupsDirOverride(path: String?)

    /**
     * The read is nullable but setRekordboxLibraryPath takes a non-null path, so once stored, only
     * bulk clearing such as resetPreferences empties it; rekordboxRootPath, lastRekordboxLibrary
     * and rememberRekordboxLibrary forward to this pair.
     */
    fun getRekordboxLibraryPath(): String?

    fun setRekordboxLibraryPath(path: String)

    /**
     * Non-null, so dataProviderPath, which forwards here with a nullable return type, never yields
     * null; rekordboxDbPath returns the same value.
     */
    fun getMasterDbPath(): String

    fun getBpmRerunBatchSize(): Int

    /**
     * Spotify sign-in state is five separate values (access token, refresh token, expiry, display
     * name, code verifier), each with a setter that accepts null, so each can be cleared on its
     * own; getSpotifyUserName and setSpotifyUserName forward to the display name.
     */
    fun getSpotifyAccessToken(): String?

    fun setSpotifyAccessToken(value: String?)

    fun getSpotifyRefreshToken(): String?

    fun setSpotifyRefreshToken(value: String?)

    fun getSpotifyExpiresAt(): Long?

    fun setSpotifyExpiresAt(value: Long?)

    fun getSpotifyDisplayName(): String?

    fun setSpotifyDisplayName(value: String?)

    fun getSpotifyCodeVerifier(): String?

    fun setSpotifyCodeVerifier(verifier: String?)

    /**
     * Apple Music keeps four values: user token, user id, display name and storefront;
     * appleMusicToken, appleMusicUserId and storefrontRegion read them, and setStorefrontId writes
     * the storefront.
     */
    fun getAppleMusicUserToken(): String?

    fun setAppleMusicUserToken(value: String?)

    fun getAppleMusicUserId(): String?

    fun setAppleMusicUserId(value: String?)

    fun getAppleMusicDisplayName(): String?

    fun setAppleMusicDisplayName(value: String?)

    fun getAppleMusicStorefront(): String?

    fun setAppleMusicStorefront(value: String?)

    /**
     * YouTube's access token, refresh token and expiry live here and its display name further
     * down; the getYouTube and setYouTube members near the end forward to these under different
     * capitalisation.
     */
    fun getYoutubeAccessToken(): String?

    fun setYoutubeAccessToken(value: String?)

    fun getYoutubeRefreshToken(): String?

    fun setYoutubeRefreshToken(value: String?)

    fun getYoutubeExpiresAt(): Long?

    fun setYoutubeExpiresAt(value: Long?)

    /**
     * SoundCloud keeps five values like Spotify; getSoundcloudUsername and getSoundcloudUserName
     * both read the same username, and getSoundCloudTokenExpiry reads getSoundCloudExpiresAt.
     */
    fun getSoundCloudAccessToken(): String?

    fun setSoundCloudAccessToken(value: String?)

    fun getSoundCloudRefreshToken(): String?

    fun setSoundCloudRefreshToken(value: String?)

    fun getSoundCloudExpiresAt(): Long?

    fun setSoundCloudExpiresAt(value: Long?)

    fun getSoundCloudUsername(): String?

    fun setSoundCloudUsername(value: String?)

    fun getSoundCloudCodeVerifier(): String?

    fun setSoundCloudCodeVerifier(value: String?)

    /**
     * One value per SourceType. getAccountId, libraryId and their setters forward here as well, so
     * a type's account id and library id are one stored value; spotifyUserId, youTubeUserId and
     * soundcloudUserId call this with a fixed type.
     */
    fun getSourceAccountId(type: SourceType): String?

    fun setSourceAccountId(type: SourceType, value: String?)

    fun getYoutubeDisplayName(): String?

    fun setYoutubeDisplayName(value: String?)

    fun isOnboardingCompleted(): Boolean

    fun setOnboardingCompleted(completed: Boolean)

    fun setBandcampFanId(fanId: Long?)

    fun setBandcampUsername(username: String?)

    /**
     * bandcampUserId and bandcampCollectionId both return this same fan id.
     */
    fun getBandcampFanId(): Long?

    fun getBandcampUsername(): String?

    fun setBandcampPrivateItems(items: String?)

    fun getBandcampPrivateItems(): String?

    fun getBandcampDownloadFormats(): String?

    fun setBandcampDownloadFormats(formats: String?)

    fun getBandcampPreferredFormat(): String?

    fun setBandcampPreferredFormat(format: String?)

    fun isBandcampAudioCacheEnabled(): Boolean

    fun setBandcampAudioCacheEnabled(enabled: Boolean)

    fun getBandcampAudioCacheMaxBytes(): Long

    fun setBandcampAudioCacheMaxBytes(bytes: Long)

    fun getBandcampAutoDownloadDevice(): String?

    fun setBandcampAutoDownloadDevice(value: String?)

    /**
     * getDownloadPath and setDownloadPath read and assign this property.
     */
    var downloadsFolder: String?

    var bandcampSubsonicAccount: SubsonicCredentials?

    val openSubsonicAccounts: String?

    fun setOpenSubsonicAccounts(json: String?)

    /**
     * syncBandcampPurchases returns this flag.
     */
    var bandcampSubsonicCollectionEnabled: Boolean

    /**
     * Besides plain assignment, updatePendingChanges hands the stored value to transform and
     * stores its result, so a caller that derives the new value from the old one does it in one
     * call instead of a separate read and write.
     */
    var pendingChanges: String?

    fun updatePendingChanges(transform: (String?) -> String?)

    /**
     * Same shape as updatePendingChanges; keychainState and updateKeychainState forward to
     * musicServers and this method, so they share one stored value.
     */
    fun updateMusicServers(transform: (String?) -> String?)

    val musicServers: String?

    var linkedPlatforms: String?

    fun getLiveSyncFileSourceIds(): Set<Long>

    /**
     * No method here adds or removes a single id, so changing the selection means reading the set,
     * editing a copy and passing the whole result; selectedIdSet and setSelectedIds forward to
     * this pair.
     */
    fun setLiveSyncFileSourceIds(ids: Set<Long>)

    fun getLiveSyncOffPlatforms(): Set<String>

    /**
     * Platforms are identified by name strings; disabledSourceNames and setDisabledSourceNames
     * forward to this pair.
     */
    fun setLiveSyncOffPlatforms(names: Set<String>)

    fun getAutoAnalyzeAfterSync(): Boolean

    fun setAutoAnalyzeAfterSync(value: Boolean)

    fun getAnalyzeEligibleOnPlay(): Boolean

    fun setAnalyzeEligibleOnPlay(value: Boolean)

    /**
     * listKinds returns this same value.
     */
    fun getBandcampSyncLists(): BandcampSyncLists

    fun setBandcampSyncLists(lists: BandcampSyncLists)

    fun getWindowsAboutDeveloperPreview(): Boolean

    fun setWindowsAboutDeveloperPreview(enabled: Boolean)

    /**
     * markSourceConfigured is the only dedicated writer and takes no argument; hasAnySource and
     * markSourceConnected forward to this pair.
     */
    fun getHasConfiguredSource(): Boolean

    fun markSourceConfigured()

    fun getDemoModeActive(): Boolean

    /**
     * setDemoMode and the demoModeEnabled property both end up in this setter.
     */
    fun setDemoModeActive(active: Boolean)

    fun getDesignSystemEnabled(): Boolean

    fun setDesignSystemEnabled(enabled: Boolean)

    /**
     * The read is nullable but the setter takes a plain Boolean, so once a choice is stored it can
     * only return to null through bulk clearing.
     */
    fun getShellInspectorExpanded(): Boolean?

    fun setShellInspectorExpanded(expanded: Boolean)

    fun getDiscogsAccessToken(): String?

    fun setDiscogsAccessToken(token: String?)

    /**
     * backupKeepCount and maxBackupCount both return this count; nothing in this interface bounds
     * its range.
     */
    fun getTangleMaxBackupsToKeep(): Int

    fun setTangleMaxBackupsToKeep(count: Int)

    fun getWindowWidth(): Int

    fun setWindowWidth(width: Int)

    fun getWindowHeight(): Int

    fun setWindowHeight(height: Int)

    fun isWindowMaximized(): Boolean

    fun setWindowMaximized(maximized: Boolean)

    fun getPlayerOverlayPosition(): Pair<Int, Int>?

    fun setPlayerOverlayPosition(x: Int, y: Int)

    /**
     * Non-null; the userId property returns this id.
     */
    fun getAnalyticsId(): String

    fun isAnalyticsFirstOpenedTracked(): Boolean

    fun setAnalyticsFirstOpenedTracked(tracked: Boolean)

    fun clearAnalyticsOpenTracking()

    fun isAnalyticsEnabled(): Boolean

    fun setAnalyticsEnabled(enabled: Boolean)

    /**
     * Passing null clears the dismissal; skippedVersion and skipVersion forward to this pair.
     */
    fun getDismissedUpdateVersion(): String?

    fun setDismissedUpdateVersion(version: String?)

    fun isUpdateAutoInstall(): Boolean

    fun setUpdateAutoInstall(autoInstall: Boolean)

    /**
     * getPendingPath and setPendingPath forward to this pair.
     */
    fun getStagedUpdateBundle(): String?

    fun setStagedUpdateBundle(bundle: String?)

    fun getFeatureFlagsLastRefresh(): Long?

    fun setFeatureFlagsLastRefresh(lastRefresh: Long?)

    fun getFeatureFlagsValues(): String?

    fun setFeatureFlagsValues(values: String?)

    fun getBetaFeaturesOffered(): Set<String>

    fun setBetaFeaturesOffered(features: Set<String>)

    fun getBetaFeaturesEnabled(): Set<String>

    fun setBetaFeaturesEnabled(features: Set<String>)

    fun getHiddenSyncMergeInfoBanners(): Set<String>

    /**
     * getHiddenMergeInfoBannerIds reads through getHiddenSyncMergeInfoBanners, not through a
     * getter named like this setter.
     */
    fun setHiddenMergeInfoBannerIds(ids: Set<String>)

    /**
     * getIgnoredSyncChangesJson and setIgnoredSyncChangesJson forward to this pair.
     */
    fun getIgnoredSyncChanges(): String?

    fun setIgnoredSyncChanges(value: String?)

    /**
     * getMergeDialogEnabled and isAutoMergeEnabled both return this flag.
     */
    fun isMergeDialogEnabled(): Boolean

    fun setMergeDialogEnabled(enabled: Boolean)

    fun isLibraryGroupHierarchyEnabled(): Boolean

    fun setLibraryGroupHierarchyEnabled(enabled: Boolean)

    fun isHiddenTracksSidebarEnabled(): Boolean

    fun setHiddenTracksSidebarEnabled(enabled: Boolean)

    /**
     * The read is nullable, the setter is not, so the id can be replaced but not cleared through
     * it.
     */
    fun getInstallationId(): String?

    fun setInstallationId(value: String)

    fun getAnonymousToken(): String?

    fun setAnonymousToken(value: String?)

    fun getAnonymousTokenExpiry(): Long

    fun setAnonymousTokenExpiry(value: Long)

    fun getLastScanTime(): Long?

    fun setLastScanTime(time: Long?)

    fun hasPrunedLegacySourceSavedFilters(): Boolean

    fun setPrunedLegacySourceSavedFilters(value: Boolean)

    fun getLastEmail(): String?

    fun setLastEmail(value: String?)

    fun getPendingConfirmationEmail(): String?

    fun setPendingConfirmationEmail(value: String?)

    /**
     * getCollectionSyncEnabled and isAutoSyncEnabled both return this flag.
     */
    fun isCollectionSyncEnabled(): Boolean

    fun setCollectionSyncEnabled(enabled: Boolean)

    fun isArtworkBackupEnabled(): Boolean

    fun setArtworkBackupEnabled(enabled: Boolean)

    fun isArtworkMirrorBackfillDone(): Boolean

    fun setArtworkMirrorBackfillDone(done: Boolean)

    /**
     * collectionSyncCursor and getLastAppliedSeq both read this value and setCollectionSyncCursor
     * writes it, so moving one moves all of them.
     */
    fun getPullCursor(): Long

    fun setPullCursor(value: Long)

    /**
     * The setter takes a non-null String, so no setter here clears the owner;
     * collectionSyncUserId, syncedUserId and lastSyncedUserId all read it.
     */
    fun getPullCursorOwner(): String?

    fun setPullCursorOwner(value: String)

    /**
     * getSignedOutSyncOwner returns this email.
     */
    fun getOwnerEmail(): String?

    fun setOwnerEmail(value: String?)

    fun getAccountSwitchPendingUser(): String?

    fun setAccountSwitchPendingUser(value: String?)

    /**
     * transaction only forwards here; whatever grouping it gives comes from this method's
     * implementation.
     */
    fun runWithoutNotifying(block: () -> Unit)

    /** Queues [block] to run after the call returns, one queued block at a time, in order. */
    fun enqueue(block: () -> Unit)

    /**
     * isCollectionSyncBlocked returns this flag.
     */
    fun isRebaselineSweepPending(): Boolean

    fun setRebaselineSweepPending(value: Boolean)

    fun getVisibilityBackfillVersion(): Int

    fun setVisibilityBackfillVersion(value: Int)

    fun getVisibilityBackfillCursor(): String

    fun setVisibilityBackfillCursor(value: String)

    fun getSweepEpoch(): Int

    fun setSweepEpoch(value: Int)

    fun getClassificationRepairEpoch(): Int

    fun setClassificationRepairEpoch(value: Int)

    /**
     * isCollectionSyncPaused reads and setCollectionRestoreActive writes this flag.
     */
    fun isRestoreSessionActive(): Boolean

    fun setRestoreSessionActive(value: Boolean)

    fun isRestoreStartedAgainstEmpty(): Boolean

    /**
     * setCollectionRestoreStartedEmpty forwards to this setter.
     */
    fun setRestoreStartedAgainstEmpty(value: Boolean)

    fun isExampleFiltersSeeded(): Boolean

    /**
     * getHasSeededExampleSavedFilters and setHasSeededExampleSavedFilters forward to this pair.
     */
    fun setExampleFiltersSeeded(value: Boolean)

    fun getSidebarPinnedItemIds(): List<String>

    fun setSidebarPinnedItemIds(ids: List<String>)

    fun getSeededExampleSavedFilterIds(): Set<String>

    /**
     * getPresetTagIds and setPresetTagIds forward to this pair.
     */
    fun setSeededExampleSavedFilterIds(ids: Set<String>)

    /**
     * Non-null, so baseUrlOverride, which returns it as String?, never yields null.
     */
    val mediaPublicBaseUrl: String

    /**
     * storedKeys reads this set and saveKeys writes it through the plain setter.
     */
    val combineSuggestionKeptSeparatePairs: Set<String>

    fun setCombineSuggestionKeptSeparatePairs(pairs: Set<String>)

    val combineSuggestionKeptSeparateListPairs: Set<String>

    fun setCombineSuggestionKeptSeparateListPairs(pairs: Set<String>)

    /**
     * savePairs forwards to this merge method, not to the setter above, while storedPairs reads
     * combineSuggestionKeptSeparateListPairs.
     */
    fun mergeCombineSuggestionKeptSeparateListPairs(pairs: Set<String>)

    val unavailablePlatformTrackIds: Set<String>

    fun setUnavailablePlatformTrackIds(ids: Set<String>)

    fun clearAll()

    /**
     * Tidal keeps seven values: access token, refresh token, expiry, user id, display name,
     * country code and code verifier; the getTidal and setTidal aliases near the end forward to
     * them.
     */
    fun getTidalAccessToken(): String?

    fun setTidalAccessToken(value: String?)

    fun getTidalRefreshToken(): String?

    fun setTidalRefreshToken(value: String?)

    fun getTidalExpiresAt(): Long?

    fun setTidalExpiresAt(value: Long?)

    fun getTidalUserId(): String?

    fun setTidalUserId(value: String?)

    fun getTidalDisplayName(): String?

    fun setTidalDisplayName(value: String?)

    /**
     * getCountryCode and getTidalRegion both read this code, and setTidalRegion writes it.
     */
    fun getTidalCountryCode(): String?

    fun setTidalCountryCode(value: String?)

    fun getTidalCodeVerifier(): String?

    fun setTidalCodeVerifier(value: String?)

    /**
     * Discogs state is split over the access token near the top, its secret here, a request token
     * pair, the username and a change signal.
     */
    fun getDiscogsAccessTokenSecret(): String?

    fun setDiscogsAccessTokenSecret(value: String?)

    fun getDiscogsRequestToken(): String?

    fun setDiscogsRequestToken(value: String?)

    fun getDiscogsRequestTokenSecret(): String?

    fun setDiscogsRequestTokenSecret(value: String?)

    fun getDiscogsUsername(): String?

    fun setDiscogsUsername(value: String?)

    fun getDiscogsChangeSignal(): String?

    fun setDiscogsChangeSignal(value: String?)

    fun getBandcampChangeSignal(): String?

    fun setBandcampChangeSignal(value: String?)

    /**
     * bandcampSession returns this cookie.
     */
    fun getBandcampCookie(): String?

    fun setBandcampCookie(value: String?)

    /** The Subsonic server the Bandcamp full access was set up with, if one was stored. */
    val subsonicServerUrl: String?

    fun getTangleAutoBackupMode(): AutoBackupMode

    /**
     * AutoBackupMode is the enum nested below.
     */
    fun setTangleAutoBackupMode(mode: AutoBackupMode)

    fun getLastNotifiedVersion(): String?

    fun setLastNotifiedVersion(version: String?)

    fun hasLocalMutations(): Boolean

    fun setHasLocalMutations(value: Boolean)

    fun isCollectionSyncDebugEnabled(): Boolean

    fun sourceKeyEntries(): Set<String>

    fun setSourceKeyEntries(entries: Set<String>)

    /** A stored value that only an earlier run writes; null when these preferences are fresh. */
    fun findPreferenceMarker(): String?

    /** Clears every stored preference, as on a fresh install. */
    fun resetPreferences()

    /** Called after the data folder was wiped, so no preference points at deleted data. */
    fun onDataWiped()

    /** Emits a new count whenever a published preference changes. */
    fun revisions(): Flow<Long>

    /**
     * The element type is nullable, so collectors must handle null emissions.
     */
    fun accountStateChanges(): Flow<SubsonicCredentials?>

    fun observeSelectedIds(): Flow<Set<Long>>

    fun observeDisabledSourceNames(): Flow<Set<String>>

    // Other names callers use for the values above.

    fun getAnalyticsEnabled(): Boolean = isAnalyticsEnabled()

    /**
     * Every alias from here on has a body, so an implementation only needs the abstract members;
     * overriding isCollectionSyncEnabled changes what getCollectionSyncEnabled and
     * isAutoSyncEnabled return.
     */
    fun getCollectionSyncEnabled(): Boolean = isCollectionSyncEnabled()

    fun isAutoSyncEnabled(): Boolean = isCollectionSyncEnabled()

    fun getMergeDialogEnabled(): Boolean = isMergeDialogEnabled()

    fun isAutoMergeEnabled(): Boolean = isMergeDialogEnabled()

    fun getLibraryGroupHierarchyEnabled(): Boolean = isLibraryGroupHierarchyEnabled()

    fun getHiddenTracksSidebarEnabled(): Boolean = isHiddenTracksSidebarEnabled()

    fun getHiddenMergeInfoBannerIds(): Set<String> = getHiddenSyncMergeInfoBanners()

    fun getHasPrunedLegacySourceSavedFilters(): Boolean = hasPrunedLegacySourceSavedFilters()

    fun setHasPrunedLegacySourceSavedFilters(value: Boolean) = setPrunedLegacySourceSavedFilters(value)

    fun getHasSeededExampleSavedFilters(): Boolean = isExampleFiltersSeeded()

    fun setHasSeededExampleSavedFilters(value: Boolean) = setExampleFiltersSeeded(value)

    fun getIgnoredSyncChangesJson(): String? = getIgnoredSyncChanges()

    fun setIgnoredSyncChangesJson(value: String?) = setIgnoredSyncChanges(value)

    /**
     * ignoredSyncChangesUpdates, observeLastSyncTime and pollingIntervals all return revisions()
     * unchanged, so they emit its counter on any published change, not a time or an interval, and
     * collectors must read the actual value themselves.
     */
    fun ignoredSyncChangesUpdates(): Flow<Long> = revisions()

    fun observeLastSyncTime(): Flow<Long> = revisions()

    fun pollingIntervals(): Flow<Long> = revisions()

    fun transaction(block: () -> Unit) = runWithoutNotifying(block)

    fun keychainState(): String? = musicServers

    fun updateKeychainState(transform: (String?) -> String?) = updateMusicServers(transform)

    fun getAccountId(type: SourceType): String? = getSourceAccountId(type)

    fun setAccountId(type: SourceType, value: String?) = setSourceAccountId(type, value)

    fun libraryId(type: SourceType): String? = getSourceAccountId(type)

    fun setLibraryId(type: SourceType, value: String?) = setSourceAccountId(type, value)

    fun getSpotifyUserName(): String? = getSpotifyDisplayName()

    fun setSpotifyUserName(value: String?) = setSpotifyDisplayName(value)

    fun spotifyUserId(): String? = getSourceAccountId(SourceType.Spotify)

    fun getYouTubeAccessToken(): String? = getYoutubeAccessToken()

    fun setYouTubeAccessToken(value: String?) = setYoutubeAccessToken(value)

    fun getYouTubeRefreshToken(): String? = getYoutubeRefreshToken()

    fun setYouTubeRefreshToken(value: String?) = setYoutubeRefreshToken(value)

    fun getYouTubeExpiresAt(): Long? = getYoutubeExpiresAt()

    fun setYouTubeExpiresAt(value: Long?) = setYoutubeExpiresAt(value)

    fun setKeychainExpiresAt(value: Long?) = setYoutubeExpiresAt(value)

    fun getYouTubeUserName(): String? = getYoutubeDisplayName()

    fun setYouTubeUserName(value: String?) = setYoutubeDisplayName(value)

    fun youTubeUserId(): String? = getSourceAccountId(SourceType.YouTube)

    fun getSoundcloudRefreshToken(): String? = getSoundCloudRefreshToken()

    fun setSoundcloudRefreshToken(value: String?) = setSoundCloudRefreshToken(value)

    fun getSoundCloudTokenExpiry(): Long? = getSoundCloudExpiresAt()

    fun setSoundCloudTokenExpiry(value: Long?) = setSoundCloudExpiresAt(value)

    fun getSoundcloudUsername(): String? = getSoundCloudUsername()

    fun setSoundcloudUsername(value: String?) = setSoundCloudUsername(value)

    fun getSoundcloudUserName(): String? = getSoundCloudUsername()

    fun setSoundcloudUserName(value: String?) = setSoundCloudUsername(value)

    fun soundcloudUserId(): String? = getSourceAccountId(SourceType.Soundcloud)

    fun getTidalTokenExpiry(): Long? = getTidalExpiresAt()

    fun setTidalTokenExpiry(value: Long?) = setTidalExpiresAt(value)

    fun getTidalUserName(): String? = getTidalDisplayName()

    fun setTidalUserName(value: String?) = setTidalDisplayName(value)

    fun getCountryCode(): String? = getTidalCountryCode()

    /**
     * Reads its own stored value, not getSourceAccountId, unlike spotifyUserId, youTubeUserId and
     * soundcloudUserId.
     */
    fun tidalUserId(): String? = getTidalUserId()

    fun getTidalRegion(): String? = getTidalCountryCode()

    fun setTidalRegion(region: String?) = setTidalCountryCode(region)

    fun appleMusicToken(): String? = getAppleMusicUserToken()

    fun appleMusicUserId(): String? = getAppleMusicUserId()

    fun storefrontRegion(): String? = getAppleMusicStorefront()

    fun setStorefrontId(id: String?) = setAppleMusicStorefront(id)

    fun setStorefrontName(name: String?) = setAppleMusicDisplayName(name)

    fun getDiscogsUserName(): String? = getDiscogsUsername()

    fun setDiscogsUserName(value: String?) = setDiscogsUsername(value)

    fun discogsUserId(): String? = getDiscogsUsername()

    fun setDiscogsSessionData(value: String?) = setDiscogsUsername(value)

    fun getDiscogsConsumerKey(): String? = getDiscogsAccessToken()

    fun getDiscogsConsumerSecret(): String? = getDiscogsAccessTokenSecret()

    fun bandcampUserId(): Long? = getBandcampFanId()

    fun bandcampCollectionId(): Long? = getBandcampFanId()

    fun bandcampUsername(): String? = getBandcampUsername()

    fun bandcampSession(): String? = getBandcampCookie()

    fun getBandcampIdentity(): String? = getBandcampPrivateItems()

    fun listKinds(): BandcampSyncLists = getBandcampSyncLists()

    fun bandcampFormat(): String? = getBandcampPreferredFormat()

    fun setBandcampFormat(format: String?) = setBandcampPreferredFormat(format)

    fun syncBandcampPurchases(): Boolean = bandcampSubsonicCollectionEnabled

    /**
     * getBandcampSubsonicCredentials, setBandcampSubsonicCredentials, subsonicCredentials(),
     * saveSubsonicCredentials and the subsonicCredentials property all read or assign
     * bandcampSubsonicAccount.
     */
    fun getBandcampSubsonicCredentials(): SubsonicCredentials? = bandcampSubsonicAccount

    fun setBandcampSubsonicCredentials(credentials: SubsonicCredentials?) {
        bandcampSubsonicAccount = credentials
    }

    fun subsonicCredentials(): SubsonicCredentials? = bandcampSubsonicAccount

    fun saveSubsonicCredentials(credentials: SubsonicCredentials?) {
        bandcampSubsonicAccount = credentials
    }

    var subsonicCredentials: SubsonicCredentials?
        get() = bandcampSubsonicAccount
        set(value) {
            bandcampSubsonicAccount = value
        }

    fun getDownloadPath(): String? = downloadsFolder

    fun setDownloadPath(path: String?) {
        downloadsFolder = path
    }

    fun openSubsonicAccountsJson(): String? = openSubsonicAccounts

    fun setOpenSubsonicAccountsJson(json: String?) = setOpenSubsonicAccounts(json)

    fun rekordboxRootPath(): String? = getRekordboxLibraryPath()

    fun lastRekordboxLibrary(): String? = getRekordboxLibraryPath()

    fun rememberRekordboxLibrary(path: String) = setRekordboxLibraryPath(path)

    fun rekordboxDbPath(): String = getMasterDbPath()

    fun dataProviderPath(): String? = getMasterDbPath()

    fun hasAnySource(): Boolean = getHasConfiguredSource()

    fun markSourceConnected() = markSourceConfigured()

    fun hasSourceConfigured(): Boolean = getDemoModeActive()

    fun setDemoMode(active: Boolean) = setDemoModeActive(active)

    /**
     * Reads and writes go through getDemoModeActive and setDemoModeActive.
     */
    var demoModeEnabled: Boolean
        get() = getDemoModeActive()
        set(value) {
            setDemoModeActive(value)
        }

    fun hasTrackedFirstOpen(): Boolean = isAnalyticsFirstOpenedTracked()

    fun setTrackedFirstOpen(tracked: Boolean) = setAnalyticsFirstOpenedTracked(tracked)

    val userId: String
        get() = getAnalyticsId()

    fun isAutoUpdateEnabled(): Boolean = isUpdateAutoInstall()

    fun getPendingPath(): String? = getStagedUpdateBundle()

    fun setPendingPath(path: String?) = setStagedUpdateBundle(path)

    fun skippedVersion(): String? = getDismissedUpdateVersion()

    fun skipVersion(version: String?) = setDismissedUpdateVersion(version)

    val collectionSyncCursor: Long
        get() = getPullCursor()

    fun setCollectionSyncCursor(value: Long) = setPullCursor(value)

    /**
     * Same value as collectionSyncCursor.
     */
    fun getLastAppliedSeq(): Long = getPullCursor()

    fun collectionSyncUserId(): String? = getPullCursorOwner()

    fun syncedUserId(): String? = getPullCursorOwner()

    val lastSyncedUserId: String?
        get() = getPullCursorOwner()

    fun setSyncedUserId(value: String) = setPullCursorOwner(value)

    fun getSignedOutSyncOwner(): String? = getOwnerEmail()

    fun isCollectionSyncBlocked(): Boolean = isRebaselineSweepPending()

    fun isCollectionSyncPaused(): Boolean = isRestoreSessionActive()

    fun setCollectionRestoreActive(value: Boolean) = setRestoreSessionActive(value)

    fun setCollectionRestoreStartedEmpty(value: Boolean) = setRestoreStartedAgainstEmpty(value)

    fun storedKeys(): Set<String> = combineSuggestionKeptSeparatePairs

    fun saveKeys(keys: Set<String>) = setCombineSuggestionKeptSeparatePairs(keys)

    fun storedPairs(): Set<String> = combineSuggestionKeptSeparateListPairs

    fun savePairs(pairs: Set<String>) = mergeCombineSuggestionKeptSeparateListPairs(pairs)

    fun getPresetTagIds(): Set<String> = getSeededExampleSavedFilterIds()

    fun setPresetTagIds(ids: Set<String>) = setSeededExampleSavedFilterIds(ids)

    val backupsFolder: String?
        get() = getBackupsDirOverride()

    val backupKeepCount: Int
        get() = getTangleMaxBackupsToKeep()

    fun maxBackupCount(): Int = getTangleMaxBackupsToKeep()

    fun isMirrorBackfillDone(): Boolean = isArtworkMirrorBackfillDone()

    fun setMirrorBackfillDone(done: Boolean) = setArtworkMirrorBackfillDone(done)

    fun baseUrlOverride(): String? = mediaPublicBaseUrl

    /**
     * Stays null until setDeviceId or installId stores a value; installId then keeps returning
     * that stored id, e.g. a 36-character random UUID string created on first use.
     */
    fun getDeviceId(): String? = getInstallationId()

    fun setDeviceId(value: String) = setInstallationId(value)

    /** The installation id, created and stored on first use. */
    fun installId(): String = getInstallationId() ?: UUID.randomUUID().toString().also { setInstallationId(it) }

    fun disabledSourceNames(): Set<String> = getLiveSyncOffPlatforms()

    fun setDisabledSourceNames(names: Set<String>) = setLiveSyncOffPlatforms(names)

    fun selectedIdSet(): Set<Long> = getLiveSyncFileSourceIds()

    fun setSelectedIds(ids: Set<Long>) = setLiveSyncFileSourceIds(ids)

    /** How automatic backups run; stored by name. */
    enum class AutoBackupMode {
        // Modes are kept by name, so renaming or removing a constant leaves values stored under
        // the old name unreadable as this enum.
        OFF,
        DAILY,
        WEEKLY,
    }

    /**
     * DEFAULT_REKORDBOX_LIB_PATH is computed once, when the companion is first used, and keeps
     * that value for the rest of the process.
     */
    companion object {
        /** The Rekordbox folder of this platform, e.g. ~/Library/Pioneer/rekordbox on macOS. */
        val DEFAULT_REKORDBOX_LIB_PATH: String = PathExpander.expand(HomeDirectory.rekordboxRoot())

        /**
         * Returns the full expanded path, not a short name.
         */
        fun defaultLibraryName(): String = DEFAULT_REKORDBOX_LIB_PATH
    }
}
