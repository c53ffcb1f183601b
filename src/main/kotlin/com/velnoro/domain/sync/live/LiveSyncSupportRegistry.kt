/*
 * Builds one fixed LiveSyncSupport for every SourceType when the object is initialised, and serves
 * lookups from that map. Streaming services go through createPolled, which asks
 * PlatformListCatalog whether the platform can create lists to set pushesChanges. Bandcamp and
 * Discogs depend on the browser extension and only receive changes, Rekordbox and the file-based
 * sources use a watcher, and every remaining type gets the unsupported profile. supports and
 * flagKeys are both derived from this one map.
 */
package com.velnoro.domain.sync.live

import com.velnoro.djlibrary.domain.core.PlatformListKind
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.domain.platformlist.PlatformListCatalog

object LiveSyncSupportRegistry {
    /**
     * The when has no else branch, so the compiler requires every enum entry to be listed. This
     * map must be declared before supports, because property initialisers run in textual order and
     * forType reads it.
     */
    private val supportsByType: Map<SourceType, LiveSyncSupport> =
        SourceType.entries.associateWith { sourceType ->
            when (sourceType) {
                SourceType.Spotify ->
                    createPolled(sourceType, "spotify", setOf(PlatformListKinds.spotifyLikedSongs))

                SourceType.Tidal ->
                    createPolled(sourceType, "tidal", setOf(PlatformListKinds.tidalFavorites))

                SourceType.YouTube ->
                    createPolled(sourceType, "youtube", setOf(PlatformListKinds.youtubeLikedMusic))

                SourceType.Soundcloud ->
                    createPolled(sourceType, "soundcloud", setOf(PlatformListKinds.soundcloudLikes))

                // With addOnly=true, revertible becomes false. If the catalog reports that lists
                // can be created, this resolves to Partial({AddOnly, NoUndo}).
                SourceType.AppleMusic ->
                    createPolled(
                        sourceType,
                        "apple-music",
                        setOf(PlatformListKinds.appleMusicLibrary),
                        addOnly = true,
                    )

                // Without a connected extension this resolves to
                // Unavailable(NeedsBrowserExtension); otherwise it resolves to
                // Partial({IncomingOnly}). linkedSetOf keeps the two keys in the order written.
                SourceType.Bandcamp ->
                    LiveSyncSupport(
                        sourceType = sourceType,
                        flagKey = "bandcamp",
                        changeDetection = LiveChangeDetection.BrowserExtension,
                        pushesChanges = false,
                        revertible = false,
                        signalPreferenceKeys = linkedSetOf("bandcamp.privateItems", "bandcamp.changeSignal"),
                    )

                SourceType.Discogs ->
                    LiveSyncSupport(
                        sourceType = sourceType,
                        flagKey = "discogs",
                        changeDetection = LiveChangeDetection.BrowserExtension,
                        pushesChanges = false,
                        revertible = false,
                        signalPreferenceKeys = setOf("discogs.changeSignal"),
                    )

                // A null flag key combined with Watcher detection resolves to OwnSettings.
                SourceType.Rekordbox ->
                    LiveSyncSupport(
                        sourceType = sourceType,
                        flagKey = null,
                        changeDetection = LiveChangeDetection.Watcher,
                        pushesChanges = true,
                        revertible = true,
                    )

                // All three share the "files" key, which resolves to OwnSettings. flagKeys lists
                // that key only once.
                SourceType.LocalFolder, SourceType.ExternalHarddrive, SourceType.USB ->
                    LiveSyncSupport(
                        sourceType = sourceType,
                        flagKey = "files",
                        changeDetection = LiveChangeDetection.Watcher,
                        pushesChanges = false,
                        revertible = false,
                    )

                SourceType.Tangle,
                SourceType.SpotifyCsv,
                SourceType.OpenSubsonic,
                SourceType.Web,
                SourceType.Vinyl,
                SourceType.CD,
                SourceType.RekordboxFile,
                SourceType.RekordboxSoundcloud,
                SourceType.RekordboxTidal,
                SourceType.RekordboxBeatport,
                SourceType.RekordboxBeatsource,
                SourceType.ITunes,
                SourceType.ITunesFile,
                -> unsupported(sourceType)
            }
        }

    /**
     * Follows the order of SourceType.entries, one element per entry.
     */
    val supports: List<LiveSyncSupport> = SourceType.entries.map { forType(it) }

    /**
     * distinct collapses the repeated "files" key; null keys are dropped.
     */
    val flagKeys: List<String> = supports.mapNotNull { it.flagKey }.distinct()

    /**
     * getValue throws for a missing key, but the exhaustive map holds an entry for every type.
     */
    fun forType(sourceType: SourceType): LiveSyncSupport = supportsByType.getValue(sourceType)

    private fun createPolled(
        sourceType: SourceType,
        flagKey: String,
        heavyListKinds: Set<PlatformListKind>,
        addOnly: Boolean = false,
    ): LiveSyncSupport {
        // Only canCreateOnPlatform is read from the catalog, and it decides whether changes are
        // pushed.
        val registry = PlatformListCatalog.registryFor(sourceType)
        return LiveSyncSupport(
            sourceType = sourceType,
            flagKey = flagKey,
            changeDetection = LiveChangeDetection.Polling,
            pushesChanges = registry.canCreateOnPlatform(),
            revertible = !addOnly,
            heavyListKinds = heavyListKinds,
            addOnly = addOnly,
        )
    }

    /**
     * None detection makes supportsLive false. A null key makes resolveAvailability return
     * Unavailable, with the reason chosen by source type.
     */
    private fun unsupported(sourceType: SourceType): LiveSyncSupport =
        LiveSyncSupport(
            sourceType = sourceType,
            flagKey = null,
            changeDetection = LiveChangeDetection.None,
            pushesChanges = false,
            revertible = false,
        )
}
