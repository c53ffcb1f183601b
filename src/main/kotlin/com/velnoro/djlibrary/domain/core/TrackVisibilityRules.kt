/*
 * Works out whether DJ library sources are hidden and why, using only their key/value metadata.
 * resolveFromMetadata turns one source's sync flag, sync reason and user override into a
 * SourceInstanceVisibility, and isHidden and describeVisibility build on that result. The group
 * functions then roll the per-source answers up across the TrackInstance groups of an
 * EntangledTrack, and the scope functions choose between an any-source test and an every-group
 * test. Every function reads only its arguments, so calls can come in any order.
 */
package com.velnoro.djlibrary.domain.core

object TrackVisibilityRules {
    // Rules for interpreting hidden DJ content. Hidden rollups are determined from every [TrackSource]
    // associated with a [TrackInstance].

    /** Metadata keys that express DJ visibility. */
    val visibilityKeys: Set<String> =
        setOf(
            "sync_hidden",
            "sync_visibility_reason",
            "user_hidden",
            "user_visibility_override",
        )

    private val rekordboxTypes: Set<SourceType> =
        setOf(
            SourceType.Rekordbox,
            SourceType.RekordboxFile,
            SourceType.RekordboxSoundcloud,
            SourceType.RekordboxTidal,
            SourceType.RekordboxBeatport,
            SourceType.RekordboxBeatsource,
        )

    private val itunesTypes: Set<SourceType> =
        setOf(
            SourceType.ITunes,
            SourceType.ITunesFile,
        )

    fun resolveVisibility(
        source: TrackSource,
        override: UserVisibilityOverride = UserVisibilityOverride.None,
    ): SourceInstanceVisibility = resolveFromMetadata(source.metadata, override)

    fun resolveVisibility(
        source: TagSource,
        override: UserVisibilityOverride = UserVisibilityOverride.None,
    ): SourceInstanceVisibility = resolveFromMetadata(source.metadata, override)

    /**
     * An override passed by the caller beats one stored in metadata, so callers can preview a
     * change without editing metadata. For example, with None passed and user_hidden=true stored,
     * the result carries ForceHidden.
     */
    fun resolveFromMetadata(
        metadata: List<Metadata>,
        override: UserVisibilityOverride,
    ): SourceInstanceVisibility {
        // Only the text "true" in any letter case sets the flag. A missing key or a value such as
        // "yes" gives false.
        val hidden = metadata.metadataValue("sync_hidden")?.equals("true", ignoreCase = true) == true
        // valueOf throws on a name that is not an exact constant, so runCatching turns unknown or
        // misspelled reasons into null instead of failing the lookup.
        val reason = metadata.metadataValue("sync_visibility_reason")
            ?.let { runCatching { SyncVisibilityReason.valueOf(it) }.getOrNull() }
        val metadataOverride = parseUserOverride(metadata)
        val effectiveOverride =
            when {
                override != UserVisibilityOverride.None -> override
                metadataOverride != UserVisibilityOverride.None -> metadataOverride
                else -> UserVisibilityOverride.None
            }
        return SourceInstanceVisibility(
            syncHidden = hidden,
            syncReason = reason,
            userOverride = effectiveOverride,
        )
    }

    /**
     * This uses the default None override, so only an override stored in the source's metadata
     * affects the result.
     */
    fun isHidden(source: TrackSource): Boolean = resolveVisibility(source).isHidden

    fun isHidden(source: TagSource): Boolean = resolveVisibility(source).isHidden

    /**
     * The first matching branch wins, so ForceHidden outranks every sync reason. The reason
     * branches do not check syncHidden, so a stored reason yields its text even when the sync flag
     * is false. Null comes back only when none of these apply.
     */
    fun describeVisibility(source: TrackSource): String? {
        val state = resolveVisibility(source)
        return when {
            state.userOverride == UserVisibilityOverride.ForceHidden -> "Hidden by you"
            state.syncReason == SyncVisibilityReason.PlatformDisconnected ->
                "Not available — connect ${platformLabel(source.source.type)} in Settings → Sources"
            state.syncReason == SyncVisibilityReason.PlatformNotFound ->
                "Not found on ${platformLabel(source.source.type)}"
            state.syncReason == SyncVisibilityReason.NonMusicCategory -> "Not music"
            state.syncReason == SyncVisibilityReason.OutOfScopeFile -> "Sample or out-of-scope file"
            state.syncReason == SyncVisibilityReason.RekordboxDefaultSound -> "Rekordbox default sound"
            state.syncReason == SyncVisibilityReason.EmptyMusicPlaylist -> "Empty playlist"
            state.syncReason == SyncVisibilityReason.UnsupportedPlatform -> "Unsupported platform link"
            state.syncHidden -> "Hidden"
            else -> null
        }
    }

    /**
     * A group with no tracks counts as not hidden, because all() on an empty list is true and the
     * emptiness check blocks that case.
     */
    fun allTracksHidden(group: TrackInstance): Boolean =
        group.allTracks.isNotEmpty() && group.allTracks.all { isHidden(it) }

    fun anyTrackHidden(track: EntangledTrack): Boolean = track.sources.any { isHidden(it) }

    /**
     * A track with no resolved groups is never treated as hidden.
     */
    fun allGroupsHidden(track: EntangledTrack): Boolean {
        val groups = track.resolveEntries()
        return groups.isNotEmpty() && groups.all { allTracksHidden(it) }
    }

    /**
     * Only the track's own sources that share both source and idAtSource with a group member are
     * checked. If none match, the whole group found by findGroup decides instead.
     */
    fun isHiddenInGroup(
        track: EntangledTrack,
        group: TrackInstance,
    ): Boolean {
        val matching = matchingSources(track, group)
        return if (matching.isNotEmpty()) {
            matching.all { isHidden(it) }
        } else {
            allTracksHidden(findGroup(track, group))
        }
    }

    /**
     * HiddenOnly uses the looser test, so one hidden source is enough to list the track. The other
     * two scopes hide the track only when every group is hidden.
     */
    fun isHiddenFor(
        track: EntangledTrack,
        scope: TrackVisibilityScope,
    ): Boolean =
        when (scope) {
            TrackVisibilityScope.HiddenOnly -> anyTrackHidden(track)
            TrackVisibilityScope.VisibleOnly,
            TrackVisibilityScope.IncludeHidden,
            -> isGroupHidden(track)
        }

    fun describeGroupHidden(track: EntangledTrack): String? {
        if (!isGroupHidden(track)) return null
        // This returns the first non-null description, scanning groups in resolveEntries order and
        // then their tracks in order.
        return track.resolveEntries().flatMap { it.allTracks }.firstNotNullOfOrNull { describeVisibility(it) }
    }

    fun describeHiddenInGroup(
        track: EntangledTrack,
        group: TrackInstance,
    ): String? {
        if (!isHiddenInGroup(track, group)) return null
        val matching = matchingSources(track, group)
        return if (matching.isNotEmpty()) {
            matching.firstNotNullOfOrNull { describeVisibility(it) }
        } else {
            findGroup(track, group).allTracks.firstNotNullOfOrNull { describeVisibility(it) }
        }
    }

    fun describeHiddenFor(
        track: EntangledTrack,
        scope: TrackVisibilityScope,
    ): String? {
        if (!isHiddenFor(track, scope)) return null
        return when (scope) {
            TrackVisibilityScope.HiddenOnly ->
                track.sources.filter { isHidden(it) }.firstNotNullOfOrNull { describeVisibility(it) }
            TrackVisibilityScope.VisibleOnly,
            TrackVisibilityScope.IncludeHidden,
            -> describeGroupHidden(track)
        }
    }

    /**
     * The groups come from withResolvedIds, and each is judged with isHiddenInGroup. IncludeHidden
     * returns them unfiltered.
     */
    fun listForScope(
        track: EntangledTrack,
        scope: TrackVisibilityScope,
    ): List<TrackInstance> {
        val groups = track.withResolvedIds()
        return when (scope) {
            TrackVisibilityScope.VisibleOnly -> groups.filter { !isHiddenInGroup(track, it) }
            TrackVisibilityScope.HiddenOnly -> groups.filter { isHiddenInGroup(track, it) }
            TrackVisibilityScope.IncludeHidden -> groups
        }
    }

    fun isGroupHidden(track: EntangledTrack): Boolean = allGroupsHidden(track)

    fun mergeVisibility(
        base: SourceInstanceVisibility,
        other: SourceInstanceVisibility,
    ): SourceInstanceVisibility {
        // The sync flag and reason come from other, while the user override is kept from base.
        // Whatever sync state base held is dropped.
        return other.copy(userOverride = base.userOverride)
    }

    /**
     * A stored override with a valid constant name returns at once. An invalid name falls through
     * to the user_hidden flag, and if neither applies the result is None.
     */
    private fun parseUserOverride(metadata: List<Metadata>): UserVisibilityOverride {
        metadata.metadataValue("user_visibility_override")
            ?.let { raw -> runCatching { UserVisibilityOverride.valueOf(raw) }.getOrNull() }
            ?.let { return it }
        if (metadata.metadataValue("user_hidden")?.equals("true", ignoreCase = true) == true) {
            return UserVisibilityOverride.ForceHidden
        }
        return UserVisibilityOverride.None
    }

    private fun matchingSources(
        track: EntangledTrack,
        group: TrackInstance,
    ): List<TrackSource> =
        track.sources.filter { source ->
            group.allTracks.any { it.source == source.source && it.idAtSource == source.idAtSource }
        }

    /**
     * A group is matched by its primary's source and idAtSource. The search tries resolveEntries
     * first, then withResolvedIds, and finally returns the passed group, so the result is never
     * null.
     */
    private fun findGroup(
        track: EntangledTrack,
        group: TrackInstance,
    ): TrackInstance {
        val primary = group.primary
        return track.resolveEntries().firstOrNull {
            it.primary.source == primary.source && it.primary.idAtSource == primary.idAtSource
        } ?: track.withResolvedIds().firstOrNull {
            it.primary.source == primary.source && it.primary.idAtSource == primary.idAtSource
        } ?: group
    }

    /**
     * Types without a branch fall back to their enum name, so SourceType.ITunes is shown as
     * "ITunes".
     */
    private fun platformLabel(type: SourceType): String {
        return when (type) {
            SourceType.RekordboxSoundcloud -> Source.Soundcloud(0L).displayName
            SourceType.RekordboxTidal -> Source.Tidal(0L).displayName
            SourceType.RekordboxBeatport -> "Beatport"
            SourceType.RekordboxBeatsource -> "Beatsource"
            SourceType.SpotifyCsv -> "Spotify(csv)"
            else -> type.name
        }
    }

    /**
     * When a key appears more than once, the first entry wins and later duplicates are ignored.
     */
    private fun List<Metadata>.metadataValue(key: String): String? = find { it.key == key }?.value
}
