/*
 * Converts app preferences to and from string-encoded payloads so they can roam between devices,
 * and decides which preferences are sent, which may be cleared and which are merged. Each
 * PreferenceDefinition pairs a key with a PreferenceValueType codec and a reader and writer on
 * PreferencesRepository: toPayload reads and encodes the value, while applyPayload decodes, merges
 * and writes only when the value changes. The subclass chosen per entry sets its behaviour.
 * Credential entries are never collected, never reset, and only fill an empty slot. Clear-only
 * entries are dropped from collected payloads while blank, and the mergeable set combines incoming
 * and current values and ignores resets. RemotePreferenceSyncer hands single payloads to the
 * mutation recorder inside a coroutine.
 */
package com.velnoro.data.sync

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.music.platform.BandcampSyncLists
import com.velnoro.p3.platform.subsonic.SubsonicCredentials
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * Every lookup by key scans ALL_PREFERENCES with firstOrNull or any, so the first entry with a
 * given key wins.
 */
internal object RoamingPreferenceCatalog {
    /**
     * Decoding accepts only the exact strings "true" and "false", so "TRUE", "1" or "" all read as
     * false, and the reset value "false" decodes to false.
     */
    private val BOOLEAN_TYPE = PreferenceValueType<Boolean>(
        valueType = "boolean",
        encode = { it.encodeBoolean() },
        decode = { it.decodeBoolean() },
        emptyEncoded = "false",
    )
    /**
     * toInt throws NumberFormatException on non-numeric text, including an empty string, so an int
     * payload must carry digits; resetting writes 0.
     */
    private val INT_TYPE = PreferenceValueType<Int>(
        valueType = "int",
        encode = { it.encodeInt() },
        decode = { it.decodeInt() },
        emptyEncoded = "0",
    )
    /**
     * Null is sent as an empty string and any blank string decodes back to null, so null, "" and "
     * " all end up as null; resetting writes null.
     */
    private val STRING_TYPE = PreferenceValueType<String?>(
        valueType = "string?",
        encode = { it.nullToEmpty() },
        decode = { it.blankToNull() },
        emptyEncoded = "",
    )
    /**
     * Null encodes as "" and decoding uses toLongOrNull, so "" or non-numeric text yields null
     * rather than an exception; resetting writes null.
     */
    private val LONG_TYPE = PreferenceValueType<Long?>(
        valueType = "long?",
        encode = { it.encodeLong() },
        decode = { it.decodeLong() },
        emptyEncoded = "",
    )
    /**
     * Resetting decodes "" to the empty set, because splitting "" gives one blank entry and the
     * blank filter drops it.
     */
    private val STRING_SET_TYPE = PreferenceValueType<Set<String>>(
        valueType = "string_set",
        encode = { it.encodeStringSet() },
        decode = { it.decodeStringSet() },
        emptyEncoded = "",
    )
    /**
     * The element type is inferred from the two function references as List<String>; this codec
     * keeps caller order and duplicates, unlike the set codec.
     */
    private val STRING_LIST_TYPE = PreferenceValueType(
        valueType = "string_list",
        encode = ::encodeStringList,
        decode = ::decodeStringList,
        emptyEncoded = "",
    )
    /**
     * Credentials travel as one JSON string; null encodes to "" and "" decodes back to null, which
     * is the value that clearing writes.
     */
    private val SUBSONIC_CREDENTIALS_TYPE = PreferenceValueType<SubsonicCredentials?>(
        valueType = "subsonic_credentials?",
        encode = { it.encodeSubsonicCredentials() },
        decode = { it.decodeSubsonicCredentials() },
        emptyEncoded = "",
    )

    /**
     * The factory used for each entry sets its behaviour: newPreference syncs and resets normally,
     * newClearOnlyPreference is skipped by collectPayloads while blank, newCredentialPreference is
     * never collected or reset, and newMergeableSetPreference merges sets. When syncKeys is
     * omitted it defaults to the entry's own key. Both enum entries use emptyEncoded = null, so
     * clearPreference leaves them unchanged.
     */
    private val ALL_PREFERENCES: List<PreferenceDefinition<*>> = listOf(
        newPreference(
            key = "tangleAutoBackupMode",
            type = PreferenceValueType<PreferencesRepository.AutoBackupMode>(
                valueType = "enum:${PreferencesRepository.AutoBackupMode::class.simpleName}",
                encode = PreferencesRepository.AutoBackupMode::name,
                decode = PreferencesRepository.AutoBackupMode::valueOf,
                emptyEncoded = null,
            ),
            syncKeys = setOf("tangle.backups.auto.mode"),
            reader = PreferencesRepository::getTangleAutoBackupMode,
            writer = PreferencesRepository::setTangleAutoBackupMode,
        ),
        newPreference(
            key = "tangleMaxBackupsToKeep",
            type = INT_TYPE,
            syncKeys = setOf("tangle.backups.retention.max"),
            reader = PreferencesRepository::getTangleMaxBackupsToKeep,
            writer = PreferencesRepository::setTangleMaxBackupsToKeep,
        ),
        newPreference(
            key = "isMergeDialogEnabled",
            type = BOOLEAN_TYPE,
            syncKeys = setOf("sync.merge_dialog.enabled"),
            reader = PreferencesRepository::getMergeDialogEnabled,
            writer = PreferencesRepository::setMergeDialogEnabled,
        ),
        newPreference(
            key = "hiddenMergeInfoBannerIds",
            type = STRING_SET_TYPE,
            syncKeys = setOf("sync.merge_dialog.hidden_info_banners"),
            reader = PreferencesRepository::getHiddenMergeInfoBannerIds,
            writer = PreferencesRepository::setHiddenMergeInfoBannerIds,
        ),
        newPreference(
            key = "ignoredSyncChanges",
            type = STRING_TYPE,
            syncKeys = setOf("sync.ignored_changes"),
            reader = PreferencesRepository::getIgnoredSyncChanges,
            writer = PreferencesRepository::setIgnoredSyncChanges,
        ),
        newPreference(
            key = "isAnalyticsEnabled",
            type = BOOLEAN_TYPE,
            syncKeys = setOf("analytics.enabled"),
            reader = PreferencesRepository::getAnalyticsEnabled,
            writer = PreferencesRepository::setAnalyticsEnabled,
        ),
        newPreference(
            key = "isCollectionSyncEnabled",
            type = BOOLEAN_TYPE,
            syncKeys = setOf("collection_sync.enabled"),
            reader = PreferencesRepository::getCollectionSyncEnabled,
            writer = PreferencesRepository::setCollectionSyncEnabled,
        ),
        newPreference(
            key = "hasSeededExampleSavedFilters",
            type = BOOLEAN_TYPE,
            syncKeys = setOf("filters.seeded_example_saved_filters"),
            reader = PreferencesRepository::getHasSeededExampleSavedFilters,
            writer = PreferencesRepository::setHasSeededExampleSavedFilters,
        ),
        newPreference(
            key = "seededExampleSavedFilterIds",
            type = STRING_SET_TYPE,
            syncKeys = setOf("filters.seeded_example_saved_filter_ids"),
            reader = PreferencesRepository::getSeededExampleSavedFilterIds,
            writer = PreferencesRepository::setSeededExampleSavedFilterIds,
        ),
        newPreference(
            key = "hasPrunedLegacySourceSavedFilters",
            type = BOOLEAN_TYPE,
            syncKeys = setOf("filters.pruned_legacy_source_saved_filters"),
            reader = PreferencesRepository::getHasPrunedLegacySourceSavedFilters,
            writer = PreferencesRepository::setHasPrunedLegacySourceSavedFilters,
        ),
        newPreference(
            key = "dismissedUpdateVersion",
            type = STRING_TYPE,
            syncKeys = setOf("update.dismissed.version"),
            reader = PreferencesRepository::getDismissedUpdateVersion,
            writer = PreferencesRepository::setDismissedUpdateVersion,
        ),
        newPreference(
            key = "isLibraryGroupHierarchyEnabled",
            type = BOOLEAN_TYPE,
            syncKeys = setOf("library.group_hierarchy.enabled"),
            reader = PreferencesRepository::getLibraryGroupHierarchyEnabled,
            writer = PreferencesRepository::setLibraryGroupHierarchyEnabled,
        ),
        newPreference(
            key = "sidebarPinnedItemIds",
            type = STRING_LIST_TYPE,
            syncKeys = setOf("ui.sidebar.pinned_item_ids"),
            reader = PreferencesRepository::getSidebarPinnedItemIds,
            writer = PreferencesRepository::setSidebarPinnedItemIds,
        ),
        newPreference(
            key = "isHiddenTracksSidebarEnabled",
            type = BOOLEAN_TYPE,
            syncKeys = setOf("library.hidden_tracks_sidebar.enabled"),
            reader = PreferencesRepository::getHiddenTracksSidebarEnabled,
            writer = PreferencesRepository::setHiddenTracksSidebarEnabled,
        ),
        newMergeableSetPreference(
            key = "combineSuggestionKeptSeparatePairs",
            syncKeys = setOf("combine_suggestions.kept_separate_list_pairs"),
            mergeFunction = SyncEntryMerger::mergeLatest,
            reader = PreferencesRepository::combineSuggestionKeptSeparatePairs,
            writer = PreferencesRepository::setCombineSuggestionKeptSeparatePairs,
        ),
        newPreference(
            key = "bandcampSyncLists",
            type = PreferenceValueType<BandcampSyncLists>(
                valueType = "enum:${BandcampSyncLists::class.simpleName}",
                encode = BandcampSyncLists::name,
                decode = BandcampSyncLists::valueOf,
                emptyEncoded = null,
            ),
            syncKeys = setOf("bandcamp.sync_lists"),
            reader = PreferencesRepository::getBandcampSyncLists,
            writer = PreferencesRepository::setBandcampSyncLists,
        ),
        newClearOnlyPreference(
            key = "bandcamp.fanId",
            type = LONG_TYPE,
            reader = PreferencesRepository::getBandcampFanId,
            writer = PreferencesRepository::setBandcampFanId,
        ),
        newClearOnlyPreference(
            key = "bandcamp.username",
            type = STRING_TYPE,
            reader = PreferencesRepository::getBandcampUsername,
            writer = PreferencesRepository::setBandcampUsername,
        ),
        newClearOnlyPreference(
            key = "bandcamp.changeSignal",
            type = STRING_TYPE,
            reader = PreferencesRepository::getBandcampChangeSignal,
            writer = PreferencesRepository::setBandcampChangeSignal,
        ),
        newClearOnlyPreference(
            key = "bandcamp.privateItems",
            type = STRING_TYPE,
            reader = PreferencesRepository::getBandcampPrivateItems,
            writer = PreferencesRepository::setBandcampPrivateItems,
        ),
        newPreference(
            key = "bandcamp.downloadFormats",
            type = STRING_TYPE,
            reader = PreferencesRepository::getBandcampDownloadFormats,
            writer = PreferencesRepository::setBandcampDownloadFormats,
        ),
        newPreference(
            key = "bandcamp.preferredFormat",
            type = STRING_TYPE,
            reader = PreferencesRepository::getBandcampPreferredFormat,
            writer = PreferencesRepository::setBandcampPreferredFormat,
        ),
        newPreference(
            key = "rekordbox.libraryId",
            type = STRING_TYPE,
            reader = { getSourceAccountId(SourceType.Rekordbox) },
            writer = { setSourceAccountId(SourceType.Rekordbox, it) },
        ),
        newPreference(
            key = "bandcamp.autoDownloadDevice",
            type = STRING_TYPE,
            reader = PreferencesRepository::getBandcampAutoDownloadDevice,
            writer = PreferencesRepository::setBandcampAutoDownloadDevice,
        ),
        newCredentialPreference(
            key = "bandcamp.subsonic",
            type = SUBSONIC_CREDENTIALS_TYPE,
            syncKeys = setOf(
                "bandcamp.subsonic.username",
                "bandcamp.subsonic.salt",
                "bandcamp.subsonic.token",
            ),
            reader = PreferencesRepository::getBandcampSubsonicCredentials,
            writer = PreferencesRepository::setBandcampSubsonicCredentials,
        ),
        newCredentialPreference(
            key = "spotify.refreshToken",
            type = STRING_TYPE,
            reader = PreferencesRepository::getSpotifyRefreshToken,
            writer = PreferencesRepository::setSpotifyRefreshToken,
        ),
        newClearOnlyPreference(
            key = "spotify.displayName",
            type = STRING_TYPE,
            reader = PreferencesRepository::getSpotifyDisplayName,
            writer = PreferencesRepository::setSpotifyDisplayName,
        ),
        newClearOnlyPreference(
            key = "spotify.accountId",
            type = STRING_TYPE,
            reader = { getSourceAccountId(SourceType.Spotify) },
            writer = { setSourceAccountId(SourceType.Spotify, it) },
        ),
        newCredentialPreference(
            key = "tidal.refreshToken",
            type = STRING_TYPE,
            reader = PreferencesRepository::getTidalRefreshToken,
            writer = PreferencesRepository::setTidalRefreshToken,
        ),
        newClearOnlyPreference(
            key = "tidal.userId",
            type = STRING_TYPE,
            reader = PreferencesRepository::getTidalUserId,
            writer = PreferencesRepository::setTidalUserId,
        ),
        newClearOnlyPreference(
            key = "tidal.displayName",
            type = STRING_TYPE,
            reader = PreferencesRepository::getTidalDisplayName,
            writer = PreferencesRepository::setTidalDisplayName,
        ),
        newClearOnlyPreference(
            key = "tidal.countryCode",
            type = STRING_TYPE,
            reader = PreferencesRepository::getTidalCountryCode,
            writer = PreferencesRepository::setTidalCountryCode,
        ),
        newClearOnlyPreference(
            key = "applemusic.userId",
            type = STRING_TYPE,
            reader = PreferencesRepository::getAppleMusicUserId,
            writer = PreferencesRepository::setAppleMusicUserId,
        ),
        newClearOnlyPreference(
            key = "applemusic.displayName",
            type = STRING_TYPE,
            reader = PreferencesRepository::getAppleMusicDisplayName,
            writer = PreferencesRepository::setAppleMusicDisplayName,
        ),
        newClearOnlyPreference(
            key = "applemusic.storefront",
            type = STRING_TYPE,
            reader = PreferencesRepository::getAppleMusicStorefront,
            writer = PreferencesRepository::setAppleMusicStorefront,
        ),
        newCredentialPreference(
            key = "youtube.refreshToken",
            type = STRING_TYPE,
            reader = PreferencesRepository::getYoutubeRefreshToken,
            writer = PreferencesRepository::setYoutubeRefreshToken,
        ),
        newClearOnlyPreference(
            key = "youtube.displayName",
            type = STRING_TYPE,
            reader = PreferencesRepository::getYoutubeDisplayName,
            writer = PreferencesRepository::setYoutubeDisplayName,
        ),
        newClearOnlyPreference(
            key = "youtube.channelId",
            type = STRING_TYPE,
            reader = { getSourceAccountId(SourceType.YouTube) },
            writer = { setSourceAccountId(SourceType.YouTube, it) },
        ),
        newCredentialPreference(
            key = "soundcloud.refreshToken",
            type = STRING_TYPE,
            reader = PreferencesRepository::getSoundcloudRefreshToken,
            writer = PreferencesRepository::setSoundcloudRefreshToken,
        ),
        newClearOnlyPreference(
            key = "soundcloud.username",
            type = STRING_TYPE,
            reader = PreferencesRepository::getSoundcloudUsername,
            writer = PreferencesRepository::setSoundcloudUsername,
        ),
        newClearOnlyPreference(
            key = "soundcloud.userId",
            type = STRING_TYPE,
            reader = { getSourceAccountId(SourceType.Soundcloud) },
            writer = { setSourceAccountId(SourceType.Soundcloud, it) },
        ),
        newCredentialPreference(
            key = "discogs.accessToken",
            type = STRING_TYPE,
            reader = PreferencesRepository::getDiscogsAccessToken,
            writer = PreferencesRepository::setDiscogsAccessToken,
        ),
        newCredentialPreference(
            key = "discogs.accessTokenSecret",
            type = STRING_TYPE,
            reader = PreferencesRepository::getDiscogsAccessTokenSecret,
            writer = PreferencesRepository::setDiscogsAccessTokenSecret,
        ),
        newClearOnlyPreference(
            key = "discogs.username",
            type = STRING_TYPE,
            reader = PreferencesRepository::getDiscogsUsername,
            writer = PreferencesRepository::setDiscogsUsername,
        ),
        newClearOnlyPreference(
            key = "discogs.changeSignal",
            type = STRING_TYPE,
            reader = PreferencesRepository::getDiscogsChangeSignal,
            writer = PreferencesRepository::setDiscogsChangeSignal,
        ),
    )
    /**
     * ClearOnlyPreference and CredentialPreference both implement PreferenceSync, so this set
     * holds the keys of both kinds; collectPayloads uses it to drop blank values.
     */
    private val CLEARABLE_KEYS: Set<String> = ALL_PREFERENCES
        .filterIsInstance<PreferenceSync>()
        .map(PreferenceSync::key)
        .toSet()
    /**
     * Only CredentialPreference implements RoamingPreferenceSpec, so these are exactly the
     * credential keys, which collectPayloads and isSyncable exclude.
     */
    private val NON_SYNCED_KEYS: Set<String> = ALL_PREFERENCES
        .filterIsInstance<RoamingPreferenceSpec>()
        .map(RoamingPreferenceSpec::key)
        .toSet()
    /**
     * Only combineSuggestionKeptSeparatePairs is built with newMergeableSetPreference, so this set
     * holds that one key.
     */
    private val MERGEABLE_KEYS: Set<String> = ALL_PREFERENCES
        .filterIsInstance<MergeableSetPreference>()
        .map(MergeableSetPreference::key)
        .toSet()

    /**
     * Returns the same precomputed list on every call.
     */
    internal val preferences: List<PreferenceDefinition<*>>
        get() = ALL_PREFERENCES

    internal val clearableKeys: Set<String>
        get() = CLEARABLE_KEYS

    internal val mergeableKeys: Set<String>
        get() = MERGEABLE_KEYS

    /**
     * Builds the outgoing payloads in catalog order and reads each value from the repository at
     * call time. Example: an empty Spotify display name encodes to "" and is clear-only, so it is
     * dropped, while an empty dismissedUpdateVersion belongs to a plain entry and is still sent as
     * "".
     */
    internal fun collectPayloads(
        repository: PreferencesRepository,
    ): List<PreferenceSyncPayload> = ALL_PREFERENCES
        .mapNotNull { definition ->
            if (definition.key in NON_SYNCED_KEYS) {
                // Credential keys never leave the device through this path, whatever their value.
                return@mapNotNull null
            }

            // The blank check applies only to clear-only and credential keys. A bandcamp.fanId of
            // 0 encodes as "0", counts as blank, and is dropped.
            definition.toPayload(repository).takeUnless { payload ->
                payload.key in CLEARABLE_KEYS && isBlankPayload(payload)
            }
        }

    /**
     * Returns false for unknown keys and for credential keys; clear-only and mergeable keys count
     * as syncable.
     */
    internal fun isSyncable(key: String): Boolean = hasPreference(key) && key !in NON_SYNCED_KEYS

    // A long value of "0" counts as unset, like a blank value.
    internal fun isBlankPayload(payload: PreferenceSyncPayload): Boolean = when (payload.valueType) {
        // The match is on the type tag, so only payloads tagged "long?" get the zero rule; an int
        // payload of "0", such as tangleMaxBackupsToKeep, is not blank.
        LONG_TYPE.valueType -> payload.encodedValue.isBlank() || payload.encodedValue == "0"
        else -> payload.encodedValue.isBlank()
    }

    /**
     * Unlike collectPayloads, this skips neither credential keys nor blank values; it returns null
     * only when no definition has the key.
     */
    internal fun findPayload(
        key: String,
        repository: PreferencesRepository,
    ): PreferenceSyncPayload? = ALL_PREFERENCES
        .firstOrNull { it.key == key }
        ?.toPayload(repository)

    /**
     * Payloads for unknown keys are ignored without error. A credential is written only when the
     * stored value is blank: with stored "" and incoming "abc" it writes "abc", while with stored
     * "xyz" it keeps "xyz".
     */
    internal fun applyPayload(
        repository: PreferencesRepository,
        payload: PreferenceSyncPayload,
    ) {
        val definition = ALL_PREFERENCES.firstOrNull { it.key == payload.key } ?: return
        // Credentials are never replaced by a blank payload or over a value already stored.
        if (
            definition is CredentialPreference<*> &&
            (isBlankPayload(payload) || definition.readEncodedValueOrNull(repository) != null)
        ) {
            return
        }
        // The definition throws IllegalArgumentException on a type-tag mismatch, and decoding can
        // also throw for malformed int, enum or JSON values.
        definition.applyPayload(repository, payload)
    }

    /**
     * Resets a non-credential preference to its type's empty value; unknown keys and credential
     * keys are left untouched.
     */
    internal fun clearPreference(
        repository: PreferencesRepository,
        key: String,
    ) {
        val definition = ALL_PREFERENCES.firstOrNull { it.key == key } ?: return
        if (definition is CredentialPreference<*>) {
            return
        }
        // Enum entries and the mergeable set stay unchanged here, because their resetToDefault
        // returns early or does nothing.
        definition.resetToDefault(repository)
    }

    internal fun hasPreference(key: String): Boolean = ALL_PREFERENCES.any { it.key == key }

    /**
     * Builds a plain definition that is synced and reset, and whose value an applied payload
     * overwrites.
     */
    private fun <T> newPreference(
        key: String,
        type: PreferenceValueType<T>,
        syncKeys: Set<String> = setOf(key),
        reader: PreferencesRepository.() -> T,
        writer: PreferencesRepository.(T) -> Unit,
    ): PreferenceDefinition<T> = PreferenceDefinition(
        key = key,
        type = type,
        reader = reader,
        writer = writer,
        syncKeys = syncKeys,
    )

    /**
     * Same shape as newPreference, but the result implements PreferenceSync, which puts its key in
     * CLEARABLE_KEYS so blank values are not collected.
     */
    private fun <T> newClearOnlyPreference(
        key: String,
        type: PreferenceValueType<T>,
        syncKeys: Set<String> = setOf(key),
        reader: PreferencesRepository.() -> T,
        writer: PreferencesRepository.(T) -> Unit,
    ): PreferenceDefinition<T> = ClearOnlyPreference(
        key = key,
        type = type,
        reader = reader,
        writer = writer,
        syncKeys = syncKeys,
    )

    /**
     * The result is both PreferenceSync and RoamingPreferenceSpec, so its key lands in
     * CLEARABLE_KEYS and NON_SYNCED_KEYS; its type needs a non-null emptyEncoded or clear throws.
     */
    private fun <T> newCredentialPreference(
        key: String,
        type: PreferenceValueType<T>,
        syncKeys: Set<String> = setOf(key),
        reader: PreferencesRepository.() -> T,
        writer: PreferencesRepository.(T) -> Unit,
    ): PreferenceDefinition<T> = CredentialPreference(
        key = key,
        type = type,
        reader = reader,
        writer = writer,
        syncKeys = syncKeys,
    )

    /**
     * Always uses STRING_SET_TYPE, so payloads must be tagged "string_set"; mergeFunction receives
     * the current set first and the incoming set second.
     */
    private fun newMergeableSetPreference(
        key: String,
        syncKeys: Set<String>,
        mergeFunction: (current: Set<String>, incoming: Set<String>) -> Set<String>,
        reader: PreferencesRepository.() -> Set<String>,
        writer: PreferencesRepository.(Set<String>) -> Unit,
    ): PreferenceDefinition<Set<String>> = MergeableSetPreference(
        key = key,
        type = STRING_SET_TYPE,
        mergeFunction = mergeFunction,
        reader = reader,
        writer = writer,
        syncKeys = syncKeys,
    )

    private fun Boolean.encodeBoolean(): String = toString()

    private fun Int.encodeInt(): String = toString()

    /**
     * Any string other than an exact "true" or "false" falls back to false instead of failing.
     */
    private fun String.decodeBoolean(): Boolean = toBooleanStrictOrNull() ?: false

    private fun String.decodeInt(): Int = toInt()

    private fun String?.nullToEmpty(): String = this.orEmpty()

    private fun String.blankToNull(): String? = ifBlank { null }

    /**
     * Null and a missing value both become "", which isBlankPayload treats as unset.
     */
    private fun Long?.encodeLong(): String = this?.toString().orEmpty()

    private fun String.decodeLong(): Long? = toLongOrNull()

    // Collection entries are joined with U+0001.
    private fun Set<String>.encodeStringSet(): String = sorted().joinToString(separator = "\u0001")

    private fun String.decodeStringSet(): Set<String> = split('\u0001')
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toSet()

    /**
     * No sorting takes place, so pinned item ids keep their order, and reordering alone changes
     * the encoded value.
     */
    private fun encodeStringList(list: List<String>): String = list.joinToString(separator = "\u0001")

    private fun decodeStringList(encoded: String): List<String> = encoded.split('\u0001')
        .map { it.trim() }
        .filter { it.isNotBlank() }

    /**
     * Copies username, salt and token into SubsonicCredentialsWire and serializes that with the
     * shared JsonConfig.json; null gives "".
     */
    private fun SubsonicCredentials?.encodeSubsonicCredentials(): String = this
        ?.let {
            JsonConfig.json.encodeToString(
                SubsonicCredentialsWire.serializer(),
                SubsonicCredentialsWire(
                    username = it.username,
                    salt = it.salt,
                    token = it.token,
                ),
            )
        }
        .orEmpty()

    private fun String.decodeSubsonicCredentials(): SubsonicCredentials? {
        // A blank string stands for no credentials and is checked before parsing, because an empty
        // string is not valid JSON.
        if (isBlank()) return null
        // Malformed JSON or a missing field makes decodeFromString throw, and the exception
        // reaches the caller of decode.
        val wire = JsonConfig.json.decodeFromString(SubsonicCredentialsWire.serializer(), this)
        return SubsonicCredentials(
            username = wire.username,
            salt = wire.salt,
            token = wire.token,
        )
    }

    /**
     * Implements PreferencePushListener by recording each pushed payload as a "preference"
     * mutation; pushPayload neither waits for nor reports the result of recording.
     */
    internal class RemotePreferenceSyncer(
        private val scope: CoroutineScope,
        private val syncClient: CollectionMutationRecorder,
    ) : PreferencePushListener {
        override fun pushPayload(payload: PreferenceSyncPayload) {
            // The push runs in the given scope and returns at once. The mutation id is the
            // preference key, and the JSON is built inside the lambda handed to recordMutation.
            scope.launch {
                syncClient.recordMutation(
                    entityType = "preference",
                    entityKey = payload.key,
                    serializePayload = {
                        JsonConfig.json.encodeToString(
                            PreferenceSyncPayload.serializer(),
                            payload,
                        )
                    },
                )
            }
        }
    }

    /**
     * Open base for every catalog entry: it owns the codec and the accessors, and subclasses
     * change only merging, resetting or clearing.
     */
    internal open class PreferenceDefinition<T>(
        override val key: String,
        private val type: PreferenceValueType<T>,
        private val reader: PreferencesRepository.() -> T,
        private val writer: PreferencesRepository.(T) -> Unit,
        private val syncKeys: Set<String>,
    ) : CatalogEntry {
        /**
         * Reads the current value and encodes it; the payload carries the type tag so the
         * receiving side can reject a mismatched type.
         */
        fun toPayload(repository: PreferencesRepository): PreferenceSyncPayload =
            PreferenceSyncPayload(
                key = key,
                valueType = type.valueType,
                encodedValue = type.encode(reader(repository)),
            )

        /**
         * Steps run in a fixed order: check the tag, decode, merge with the current value, and
         * skip the write when nothing changed.
         */
        open fun applyPayload(
            repository: PreferencesRepository,
            payload: PreferenceSyncPayload,
        ) {
            // A payload whose tag differs, such as "int" sent to a "boolean" key, is rejected with
            // IllegalArgumentException before any decoding.
            require(payload.valueType == type.valueType) {
                "Unexpected valueType ${payload.valueType} for preference $key"
            }
            val incoming = type.decode(payload.encodedValue)
            // The base merge returns incoming, so plain entries simply take the remote value.
            val merged = mergeValues(incoming = incoming, current = reader(repository))
            // An unchanged value causes no repository write; for sets and lists the check uses
            // structural equality.
            if (merged == reader(repository)) {
                return
            }
            writer(repository, merged)
        }

        /**
         * The default is last-writer-wins; only MergeableSetPreference overrides it.
         */
        protected open fun mergeValues(
            incoming: T,
            current: T,
        ): T = incoming

        /**
         * Resets by decoding the type's emptyEncoded value, which is false, 0, null, or an empty
         * set or list depending on the type.
         */
        open fun resetToDefault(repository: PreferencesRepository) {
            // A null emptyEncoded means there is no reset value, and both enum types use null, so
            // their stored values stay.
            val defaultEncoded = type.emptyEncoded ?: return
            val defaultValue = type.decode(defaultEncoded)
            // Writes only when the value changes, as applyPayload does.
            if (defaultValue == reader(repository)) {
                return
            }
            writer(repository, defaultValue)
        }

        /**
         * Returns the encoded current value, or null when isBlankPayload calls it blank, so a
         * stored long of 0 reads as null.
         */
        protected fun readEncodedValue(repository: PreferencesRepository): String? =
            toPayload(repository)
                .takeUnless(RoamingPreferenceCatalog::isBlankPayload)
                ?.encodedValue

        /**
         * Writes the decoded empty value every time, unlike resetToDefault, which skips equal
         * values.
         */
        protected fun clearStoredValue(repository: PreferencesRepository) {
            // Fails with IllegalArgumentException when the type has no empty value, as the enum
            // types do.
            val emptyEncoded = requireNotNull(type.emptyEncoded) {
                "Credential $key cannot be cleared"
            }
            writer(repository, type.decode(emptyEncoded))
        }
    }

    /**
     * Pairs a codec with a type tag. valueType is compared as a plain string both when applying
     * and in isBlankPayload.
     */
    internal class PreferenceValueType<T>(
        val valueType: String,
        val encode: (T) -> String,
        val decode: (String) -> T,
        val emptyEncoded: String?,
    )

    /**
     * RemotePreferenceSyncer is the implementation shown here.
     */
    internal interface PreferencePushListener {
        fun pushPayload(payload: PreferenceSyncPayload)
    }

    /**
     * Because of RoamingPreferenceSpec it is never collected, and the catalog's applyPayload and
     * clearPreference guard it, so clear is the one path in this class that empties it.
     */
    private class CredentialPreference<T>(
        key: String,
        type: PreferenceValueType<T>,
        reader: PreferencesRepository.() -> T,
        writer: PreferencesRepository.(T) -> Unit,
        syncKeys: Set<String>,
    ) : PreferenceDefinition<T>(
        key = key,
        type = type,
        reader = reader,
        writer = writer,
        syncKeys = syncKeys,
    ), PreferenceSync, RoamingPreferenceSpec {
        /**
         * Writes the empty value even when the stored value is already empty.
         */
        override fun clear(repository: PreferencesRepository) {
            clearStoredValue(repository)
        }

        /**
         * Exposes the protected readEncodedValue to the credential guard in the catalog's
         * applyPayload.
         */
        fun readEncodedValueOrNull(repository: PreferencesRepository): String? = readEncodedValue(repository)
    }

    /**
     * Syncs and applies like a plain entry but, through PreferenceSync, is left out of collected
     * payloads while blank and can be emptied with clear.
     */
    private class ClearOnlyPreference<T>(
        key: String,
        type: PreferenceValueType<T>,
        reader: PreferencesRepository.() -> T,
        writer: PreferencesRepository.(T) -> Unit,
        syncKeys: Set<String>,
    ) : PreferenceDefinition<T>(
        key = key,
        type = type,
        reader = reader,
        writer = writer,
        syncKeys = syncKeys,
    ), PreferenceSync {
        override fun clear(repository: PreferencesRepository) {
            clearStoredValue(repository)
        }
    }

    /**
     * Combines incoming and current sets through the supplied function instead of overwriting, and
     * is never reset.
     */
    private class MergeableSetPreference(
        key: String,
        type: PreferenceValueType<Set<String>>,
        private val mergeFunction: (current: Set<String>, incoming: Set<String>) -> Set<String>,
        reader: PreferencesRepository.() -> Set<String>,
        writer: PreferencesRepository.(Set<String>) -> Unit,
        syncKeys: Set<String>,
    ) : PreferenceDefinition<Set<String>>(
        key = key,
        type = type,
        reader = reader,
        writer = writer,
        syncKeys = syncKeys,
    ) {
        /**
         * The argument order flips here: mergeValues takes incoming first, but mergeFunction
         * receives current first.
         */
        override fun mergeValues(
            incoming: Set<String>,
            current: Set<String>,
        ): Set<String> = mergeFunction(current, incoming)

        /**
         * Resetting does nothing, so clearPreference leaves the stored set unchanged.
         */
        override fun resetToDefault(repository: PreferencesRepository) = Unit
    }

    /**
     * The field names become the JSON keys, so renaming one changes the stored and synced format;
     * all three fields are required when decoding.
     */
    @Serializable
    private data class SubsonicCredentialsWire(
        val username: String,
        val salt: String,
        val token: String,
    )
}
