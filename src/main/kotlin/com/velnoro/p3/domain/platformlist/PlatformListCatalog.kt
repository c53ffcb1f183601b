/*
 * Declares, for each source type, which list kinds exist, what each can do by default, whether it
 * is shown or internal, and whether sync and list creation apply. Every SourceType entry maps to
 * exactly one registry, built once when the object is first used. A lookup by Source goes through
 * its type to that registry and then to the definition by kind. Local-file style types share a
 * single internal anchor definition, and several types get an empty registry, so every lookup for
 * them returns null. A registry with duplicate kinds fails its require check, and that surfaces as
 * a failure to initialise this object.
 */
package com.velnoro.p3.domain.platformlist

import com.velnoro.djlibrary.domain.core.LibraryFolderKind
import com.velnoro.djlibrary.domain.core.ListCapabilities
import com.velnoro.djlibrary.domain.core.ListCreationTarget
import com.velnoro.djlibrary.domain.core.ListVisibility
import com.velnoro.djlibrary.domain.core.PlatformListKind
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType

object PlatformListCatalog {

    /**
     * Tangle registers creation targets but has supportsSync false. As a result,
     * canCreateOnPlatform returns false for it, while creationTargets still lists the tag and
     * playlist kinds.
     */
    private val tangleRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.Tangle,
        supportsSync = false,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.tangleTag,
                capabilities = ListCapabilityPresets.advanced,
                folderFamily = LibraryFolderKind.TagCategory,
                isCreationTarget = true
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.tanglePlaylist,
                capabilities = ListCapabilityPresets.fullAccess,
                folderFamily = LibraryFolderKind.Playlist,
                isCreationTarget = true
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.localSaveMarker,
                capabilities = ListCapabilityPresets.none,
                visibility = ListVisibility.Internal
            )
        )
    )

    /**
     * Rekordbox playlists get every flag and My Tags get the advanced set, and both are creatable.
     * The collection is internal and not a creation target; it can add and remove tracks but
     * cannot rename, delete or reorder.
     */
    private val rekordboxRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.Rekordbox,
        supportsSync = true,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.rekordboxPlaylist,
                capabilities = ListCapabilityPresets.fullAccess.copy(
                ),
                folderFamily = LibraryFolderKind.Playlist,
                isCreationTarget = true
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.rekordboxMyTag,
                capabilities = ListCapabilityPresets.advanced.copy(
                ),
                folderFamily = LibraryFolderKind.TagCategory,
                isCreationTarget = true
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.rekordboxCollection,
                capabilities = ListCapabilityPresets.readOnly.copy(canAddTracks = true, canRemoveTracks = true),
                visibility = ListVisibility.Internal
            )
        )
    )

    /**
     * The playlist drops platform reordering. Likes can be written and renamed but are not a
     * creation target.
     */
    private val soundcloudRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.Soundcloud,
        supportsSync = true,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.soundcloudPlaylist,
                capabilities = ListCapabilityPresets.fullAccess.copy(
                    canReorder = false,
                ),
                folderFamily = LibraryFolderKind.Playlist,
                isCreationTarget = true
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.soundcloudLikes,
                capabilities = ListCapabilityPresets.playlistWrite,
                folderFamily = LibraryFolderKind.Playlist
            )
        )
    )

    /**
     * YouTube's library kind has no capabilities yet keeps the default user visibility and no
     * folder family. Liked music can be written and renamed but cannot be deleted, reordered or
     * created.
     */
    private val youtubeRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.YouTube,
        supportsSync = true,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.youtubePlaylist,
                capabilities = ListCapabilityPresets.fullAccess.copy(
                ),
                folderFamily = LibraryFolderKind.Playlist,
                isCreationTarget = true
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.youtubeLibrary,
                capabilities = ListCapabilityPresets.none
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.youtubeLikedMusic,
                capabilities = ListCapabilityPresets.playlistWrite,
                folderFamily = LibraryFolderKind.Playlist
            )
        )
    )

    /**
     * Discogs collection, wantlist and folders are read-only with no folder family. Lists can get,
     * add and remove tracks and can be deleted at source, but cannot be renamed or reordered.
     * Ratings and list comments are internal kinds with no capabilities.
     */
    private val discogsRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.Discogs,
        supportsSync = true,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.discogsCollection,
                capabilities = ListCapabilityPresets.readOnly
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.discogsWantlist,
                capabilities = ListCapabilityPresets.readOnly
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.discogsFolder,
                capabilities = ListCapabilityPresets.readOnly
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.discogsList,
                capabilities = ListCapabilityPresets.none.copy(
                    canGetTracks = true,
                    canAddTracks = true,
                    canRemoveTracks = true,
                    canDeleteAtSource = true,
                ),
                folderFamily = LibraryFolderKind.Playlist
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.discogsRating,
                capabilities = ListCapabilityPresets.none,
                visibility = ListVisibility.Internal
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.discogsListComment,
                capabilities = ListCapabilityPresets.none,
                visibility = ListVisibility.Internal
            )
        )
    )

    /**
     * Bandcamp playlists use folderWrite: tracks can be read and the list deleted at source, but
     * tracks cannot be added or removed.
     */
    private val bandcampRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.Bandcamp,
        supportsSync = true,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.bandcampCollection,
                capabilities = ListCapabilityPresets.readOnly
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.bandcampWishlist,
                capabilities = ListCapabilityPresets.readOnly
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.bandcampPlaylist,
                capabilities = ListCapabilityPresets.folderWrite,
                folderFamily = LibraryFolderKind.Playlist
            )
        )
    )

    /**
     * OpenSubsonic playlists switch off canReorder, so hasOrder stays true while canReorder is
     * false. Favorites use playlistWrite and are not creatable.
     */
    private val openSubsonicRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.OpenSubsonic,
        supportsSync = true,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.opensubsonicCollection,
                capabilities = ListCapabilityPresets.readOnly
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.opensubsonicFavorites,
                capabilities = ListCapabilityPresets.playlistWrite,
                folderFamily = LibraryFolderKind.Playlist
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.opensubsonicPlaylist,
                capabilities = ListCapabilityPresets.fullAccess.copy(
                    canReorder = false,
                ),
                folderFamily = LibraryFolderKind.Playlist,
                isCreationTarget = true
            )
        )
    )

    /**
     * Spotify playlists carry every flag and are creatable. Liked songs get playlistWrite and
     * cannot be created, deleted or reordered.
     */
    private val spotifyRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.Spotify,
        supportsSync = true,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.spotifyPlaylist,
                capabilities = ListCapabilityPresets.fullAccess.copy(
                ),
                folderFamily = LibraryFolderKind.Playlist,
                isCreationTarget = true
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.spotifyLikedSongs,
                capabilities = ListCapabilityPresets.playlistWrite,
                folderFamily = LibraryFolderKind.Playlist
            )
        )
    )

    /**
     * Spotify CSV has supportsSync false, so canCreateOnPlatform is false for it. Neither kind is
     * a creation target, and favorite songs are read-only.
     */
    private val spotifyCsvRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.SpotifyCsv,
        supportsSync = false,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.spotifyCsvPlaylist,
                capabilities = ListCapabilityPresets.folderWrite,
                folderFamily = LibraryFolderKind.Playlist
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.spotifyCsvFavoriteSongs,
                capabilities = ListCapabilityPresets.readOnly,
                folderFamily = LibraryFolderKind.Playlist
            )
        )
    )

    /**
     * Tidal has the same shape as Spotify: a fully capable, creatable playlist kind and a
     * playlistWrite favorites kind.
     */
    private val tidalRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.Tidal,
        supportsSync = true,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.tidalPlaylist,
                capabilities = ListCapabilityPresets.fullAccess.copy(
                ),
                folderFamily = LibraryFolderKind.Playlist,
                isCreationTarget = true
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.tidalFavorites,
                capabilities = ListCapabilityPresets.playlistWrite,
                folderFamily = LibraryFolderKind.Playlist
            )
        )
    )

    /**
     * iTunes playlists start from fullAccess with add, remove and rename switched off, which
     * leaves read, delete, order, reorder, duplicates and folder placement. No iTunes kind is a
     * creation target, and the library is internal yet still grouped in the playlist folder
     * family.
     */
    private val itunesRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.ITunes,
        supportsSync = true,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.itunesPlaylist,
                capabilities = ListCapabilityPresets.fullAccess.copy(
                    canAddTracks = false,
                    canRemoveTracks = false,
                    canRenameAtSource = false,
                ),
                folderFamily = LibraryFolderKind.Playlist
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.itunesLibrary,
                capabilities = ListCapabilityPresets.readOnly,
                visibility = ListVisibility.Internal,
                folderFamily = LibraryFolderKind.Playlist
            )
        )
    )

    /**
     * Apple Music playlists keep every flag except rename and are creatable; the library kind uses
     * playlistWrite.
     */
    private val appleMusicRegistry = PlatformListDefinitionRegistry(
        sourceType = SourceType.AppleMusic,
        supportsSync = true,
        definitions = listOf(
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.appleMusicPlaylist,
                capabilities = ListCapabilityPresets.fullAccess.copy(
                    canRenameAtSource = false,
                ),
                folderFamily = LibraryFolderKind.Playlist,
                isCreationTarget = true
            ),
            ListCapabilityPresets.createDefinition(
                kind = PlatformListKinds.appleMusicLibrary,
                capabilities = ListCapabilityPresets.playlistWrite,
                folderFamily = LibraryFolderKind.Playlist
            )
        )
    )

    /**
     * Returned by getDefaultCapabilities and allows only reading, adding and removing tracks. It
     * differs from ListClassification.DEFAULT, which uses ListCapabilities.FULL.
     */
    private val defaultCapabilities = ListCapabilityPresets.readOnly.copy(
        canAddTracks = true,
        canRemoveTracks = true,
    )

    /**
     * One internal definition shared by every local-file style registry: tracks can be read and
     * the anchor deleted at source, and nothing else is allowed.
     */
    private val localFolderDefinition = ListCapabilityPresets.createDefinition(
        kind = PlatformListKinds.fileImportAnchor,
        capabilities = ListCapabilityPresets.none.copy(
            canGetTracks = true,
            canDeleteAtSource = true,
        ),
        visibility = ListVisibility.Internal
    )

    /**
     * The when is exhaustive over SourceType, so a new enum entry fails to compile until it is
     * given a registry here. Because associateWith covers every entry, getValue below never
     * misses.
     */
    private val registriesByType = SourceType.entries.associateWith { type ->
        when (type) {
            SourceType.Tangle -> tangleRegistry
            SourceType.Rekordbox -> rekordboxRegistry
            SourceType.Soundcloud -> soundcloudRegistry
            SourceType.YouTube -> youtubeRegistry
            SourceType.Discogs -> discogsRegistry
            SourceType.Bandcamp -> bandcampRegistry
            SourceType.Spotify -> spotifyRegistry
            SourceType.SpotifyCsv -> spotifyCsvRegistry
            SourceType.Tidal -> tidalRegistry
            SourceType.AppleMusic -> appleMusicRegistry
            SourceType.ITunes -> itunesRegistry
            SourceType.OpenSubsonic -> openSubsonicRegistry
            // These six types each get their own unsynced registry holding the shared
            // localFolderDefinition, so only fileImportAnchor resolves for them.
            SourceType.LocalFolder,
            SourceType.ExternalHarddrive,
            SourceType.USB,
            SourceType.CD,
            SourceType.RekordboxFile,
            SourceType.ITunesFile -> PlatformListDefinitionRegistry(type, false, listOf(localFolderDefinition))
            // These types get an unsynced, empty registry. For them findDefinition returns null,
            // classification falls back to the default, and no creation targets are listed.
            SourceType.Vinyl,
            SourceType.Web,
            SourceType.RekordboxSoundcloud,
            SourceType.RekordboxTidal,
            SourceType.RekordboxBeatport,
            SourceType.RekordboxBeatsource -> PlatformListDefinitionRegistry(type, false, emptyList())
        }
    }

    private val registries = SourceType.entries.map { registriesByType.getValue(it) }

    fun getDefaultCapabilities(): ListCapabilities = defaultCapabilities

    /**
     * Delegates by the source's type, so two sources of the same type share one registry.
     */
    fun registryFor(source: Source): PlatformListDefinitionRegistry = registryFor(source.type)

    fun registryFor(type: SourceType): PlatformListDefinitionRegistry = registriesByType.getValue(type)

    /**
     * Returns null when the kind is not registered for that source's type.
     */
    fun findDefinition(source: Source, kind: PlatformListKind): PlatformListDefinition? {
        return registryFor(source).findDefinition(kind)
    }

    /**
     * Does the same lookup keyed by type alone; ListClassificationResolver uses this form.
     */
    fun findDefinition(type: SourceType, kind: PlatformListKind): PlatformListDefinition? {
        return registryFor(type).findDefinition(kind)
    }

    /**
     * Reads the flag straight from the registry. It is false for Tangle, SpotifyCsv and the
     * registries built inside registriesByType, and true for the rest.
     */
    fun isSyncSupported(source: Source): Boolean = registryFor(source).supportsSync

    /**
     * Example: a Rekordbox source gives true because sync is supported and its playlist is a
     * creation target. A Tangle source gives false despite its creation targets.
     */
    fun canCreateOnPlatform(source: Source): Boolean = registryFor(source).canCreateOnPlatform()

    /**
     * Keeps definition order, so Rekordbox yields playlist then My Tag. It ignores supportsSync,
     * so Tangle still yields tag and playlist, and types with empty registries yield an empty
     * list.
     */
    fun creationTargets(source: Source): List<ListCreationTarget> {
        return registryFor(source).definitions
            .filter { it.isCreationTarget }
            .map { ListCreationTarget(source = source, platformKind = it.kind) }
    }
}
