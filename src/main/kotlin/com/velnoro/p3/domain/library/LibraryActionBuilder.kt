package com.velnoro.p3.domain.library

import com.velnoro.djlibrary.domain.core.EntangledTrack
import com.velnoro.djlibrary.domain.core.Source
import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.TrackInstance
import com.velnoro.djlibrary.domain.core.TrackVisibilityRules
import com.velnoro.app.domain.filtering.SourceNames

/**
 * Pure, stateless builder that produces [ResolvedTrackAction] lists for a given track and context.
 */
object LibraryActionBuilder {

    /**
     * Build the list of resolved actions for [track] in the given [context].
     *
     * @param track The track to build actions for.
     * @param context The current action context (scope, hidden state, etc.).
     * @return List of resolved actions, possibly empty.
     */
    fun actionsFor(
        track: EntangledTrack,
        context: TrackLibraryActionContext,
    ): List<ResolvedTrackAction> {
        // Actions are appended in order, and callers get them in that order. The result may be
        // empty when no instance matches and no fallback applies.
        val actions = mutableListOf<ResolvedTrackAction>()
        // All resolved instances, ignoring the filter. The hidden list below is built from these
        // so the Hidden-scope fallback can offer Show for instances that fail the filter.
        val allInstances = track.resolveEntries()
        val filteredInstances = filterMatchingInstances(track, context)
        // An instance counts as hidden only when every track in it is hidden. An instance with no
        // tracks also counts, because all() is true on an empty list.
        val hiddenInstances = allInstances.filter { inst ->
            inst.allTracks.all { TrackVisibilityRules.isHidden(it) }
        }

        // Generated-only tracks (no user-visible tags, all sources are Tangle) get "Show in library"
        // for their hidden instances and a "remove" action; hide is never offered for them.
        if (hasNonTangleSources(track)) {
            // For these tracks the Show actions come first, then one Remove. The focused instance
            // and the filter are never consulted, because this branch returns early.
            hiddenInstances.forEach { inst ->
                actions.add(ResolvedTrackAction(
                    kind = TrackLibraryAction.ShowInLibrary,
                    target = TrackLibraryActionTarget.forInstance(inst),
                    label = "Show in library",
                ))
            }
            // Remove targets the whole track by id, not a single instance.
            actions.add(ResolvedTrackAction(
                kind = TrackLibraryAction.RemoveFromLibrary,
                target = TrackLibraryActionTarget.forTrackId(track.trackId),
                label = "Remove from library",
            ))
            return actions
        }

        // Focused mode: re-resolve the focused instance against the track's current groups.
        if (context.focusedInstanceGroup != null) {
            // Look for the focused instance among the resolved groups, then among all instances;
            // fall back to the focused instance itself.
            val replacementInstance = findMatchingInstance(context.focusedInstanceGroup, track.withResolvedIds())
                ?: findMatchingInstance(context.focusedInstanceGroup, allInstances)
                ?: context.focusedInstanceGroup

            // Only generate an action for the re-resolved instance.
            val resolvedInstance = replacementInstance
            // Focused mode ignores the filter and always yields exactly one action.
            actions.add(singleInstanceAction(resolvedInstance))
        } else {
            // Two or more matches use the group targets allVisible/allHidden rather than specific
            // instances. One match yields one action, and zero matches yield none.
            if (filteredInstances.size > 1) {
                // Bulk mode: check mixed hidden/visible.
                actions.addAll(buildBulkActions(filteredInstances))
            } else {
                // Single instance action.
                for (instance in filteredInstances) {
                    actions.add(singleInstanceAction(instance))
                }
            }

            // In Hidden scope with no matching instances, show "Show in library" for all hidden instances.
            if (context.isHiddenScope && filteredInstances.isEmpty() && hiddenInstances.isNotEmpty()) {
                // This branch is reached only when nothing matched, so no bulk or single action
                // precedes these entries.
                for (hiddenInst in hiddenInstances) {
                    actions.add(ResolvedTrackAction(
                        kind = TrackLibraryAction.ShowInLibrary,
                        target = TrackLibraryActionTarget.forInstance(hiddenInst),
                        label = "Show in library",
                    ))
                }
            }
        }

        return actions
    }

    /**
     * Keep the instances of [track] that match the filter criteria of [context].
     *
     * @param track The track to filter.
     * @param context The action context containing filter criteria.
     * @return List of instances matching the filter.
     */
    fun filterMatchingInstances(
        track: EntangledTrack,
        context: TrackLibraryActionContext,
    ): List<TrackInstance> {
        // This resolves the entries again, independently of the call in actionsFor.
        return track.resolveEntries().filter { inst -> matchesFilter(inst, context) }
    }

    /**
     * Instances matching the current filter that have at least one track that is not hidden.
     */
    fun getHiddenInstances(
        track: EntangledTrack,
        context: TrackLibraryActionContext,
    ): List<TrackInstance> {
        // Keeps instances with at least one track that is not hidden.
        return filterMatchingInstances(track, context).filter { inst ->
            inst.allTracks.any { !TrackVisibilityRules.isHidden(it) }
        }
    }

    /**
     * Instances matching the current filter whose tracks are all hidden.
     */
    fun getVisibleInstances(
        track: EntangledTrack,
        context: TrackLibraryActionContext,
    ): List<TrackInstance> {
        // Keeps instances whose tracks are all hidden, including instances with no tracks.
        return filterMatchingInstances(track, context).filter { inst ->
            inst.allTracks.all { TrackVisibilityRules.isHidden(it) }
        }
    }

    /**
     * Check if any track in the given list has a matching instance with a track that is not hidden.
     */
    fun anyTrackMatches(
        tracks: List<EntangledTrack>,
        context: TrackLibraryActionContext,
    ): Boolean {
        // This stops at the first track that qualifies. An empty list gives false.
        return tracks.any { getHiddenInstances(it, context).isNotEmpty() }
    }

    /**
     * Create a bulk hide action for multi-select.
     *
     * @param trackIds The set of track IDs to hide.
     * @return A bulk hide action.
     */
    fun bulkHideAction(trackIds: Set<Long>): ResolvedTrackAction {
        return ResolvedTrackAction(
            kind = TrackLibraryAction.BulkHideFromLibrary,
            target = TrackLibraryActionTarget.forTrackIds(trackIds),
            label = "Hide from library",
        )
    }

    // --- Helpers ---

    /**
     * True if none of the track's tags is user-visible.
     */
    fun hasOnlyUserTags(track: EntangledTrack): Boolean {
        // A track with no tags gives true.
        return track.tags.none { tag ->
            isUserVisible(tag)
        }
    }

    /**
     * True if the track has no user-visible tags and its entities (non-tag sources)
     * are non-empty and all Tangle sources.
     */
    fun hasNonTangleSources(track: EntangledTrack): Boolean {
        // Tags are checked first. The isNotEmpty check is needed because all() on empty entities
        // is true, which would otherwise admit a track with no entities.
        if (!hasOnlyUserTags(track)) return false
        return track.sources.all { entity -> isTangle(entity.source.type) } && track.sources.isNotEmpty()
    }

    /**
     * Find the first candidate that represents the same underlying track as [focused]:
     * the same primary source+id pair, or every source+id pair of [focused] present in the candidate.
     */
    fun findMatchingInstance(focused: TrackInstance, candidates: List<TrackInstance>): TrackInstance? {
        // The first match wins, so the order of the candidates decides which instance is used.
        return candidates.firstOrNull { candidate ->
            isSameInstance(candidate, focused)
        }
    }

    /**
     * Build bulk actions for multi-select mode.
     * Returns hide/show actions based on mixed/uniform hidden state.
     */
    private fun buildBulkActions(filteredInstances: List<TrackInstance>): List<ResolvedTrackAction> {
        val actions = mutableListOf<ResolvedTrackAction>()
        // Instances with any track not hidden drive the Hide action, and those with all tracks
        // hidden drive Show. Each instance falls into exactly one of the two lists.
        val hiddenInstances = filteredInstances.filter { inst ->
            inst.allTracks.any { !TrackVisibilityRules.isHidden(it) }
        }
        val visibleInstances = filteredInstances.filter { inst ->
            inst.allTracks.all { TrackVisibilityRules.isHidden(it) }
        }

        // A mixed selection yields both actions, Hide before Show. A non-empty input always yields
        // at least one.
        if (hiddenInstances.isNotEmpty()) {
            actions.add(ResolvedTrackAction(
                kind = TrackLibraryAction.HideEverywhere,
                target = TrackLibraryActionTarget.allVisible(),
                label = "Hide from library",
            ))
        }
        if (visibleInstances.isNotEmpty()) {
            actions.add(ResolvedTrackAction(
                kind = TrackLibraryAction.ShowInLibrary,
                target = TrackLibraryActionTarget.allHidden(),
                label = "Show in library",
            ))
        }
        return actions
    }

    /**
     * Single-instance action: Hide if visible, Show if hidden.
     */
    private fun singleInstanceAction(instance: TrackInstance): ResolvedTrackAction {
        // An instance with only some tracks hidden gets Hide, not Show.
        return if (instance.allTracks.all { TrackVisibilityRules.isHidden(it) }) {
            ResolvedTrackAction(
                kind = TrackLibraryAction.ShowInLibrary,
                target = TrackLibraryActionTarget.forInstance(instance),
                label = "Show in library",
            )
        } else {
            ResolvedTrackAction(
                kind = TrackLibraryAction.HideFromLibrary,
                target = TrackLibraryActionTarget.forInstance(instance),
                label = "Hide from library",
            )
        }
    }

    /**
     * Check if two instances represent the same underlying track.
     * Uses canonical ID matching.
     */
    private fun isSameInstance(a: TrackInstance, b: TrackInstance): Boolean {
        // Match by sharing the same source+id pair.
        if (a.primary.source == b.primary.source && a.primary.idAtSource == b.primary.idAtSource) return true
        // Match if every source+id pair of b is also present in a.
        return b.allTracks.all { tag ->
            a.allTracks.any { src -> src.source == tag.source && src.idAtSource == tag.idAtSource }
        }
    }

    private fun isTangle(type: SourceType): Boolean {
        return type == SourceType.Tangle
    }

    /**
     * Check if an instance matches the current filter context.
     */
    private fun matchesFilter(instance: TrackInstance, context: TrackLibraryActionContext): Boolean {
        // A null or blank scope name skips the source check entirely.
        context.scopeSourceName?.takeIf { it.isNotBlank() }?.let { scopedName ->
            // Library mode: match the instance's primary source against an OpenSubsonic server id
            // or against the expanded source names.
            val numericId = SourceNames.parseOpenSubsonicId(scopedName)
            // The numeric path needs both a matching id and an OpenSubsonic source, so another
            // source type with the same id does not match.
            val matchesSource = if (numericId != null) {
                instance.primary.source.id == numericId && instance.primary.source is Source.OpenSubsonic
            } else {
                val sources = SourceNames.expandSourceNames(scopedName)
                // The comparison is by the name string of the primary source's type.
                sources.contains(instance.primary.source.type.name)
            }
            if (!matchesSource) return false
        }
        // When both scopes are set, the instance must pass both the source check and this playlist
        // check.
        context.scopePlaylist?.let { playlist ->
            // Playlist scope: match if any track in the instance belongs to that playlist's source.
            if (instance.allTracks.none { it.source == playlist.source.source }) return false
        }
        // With no scope set, every instance matches.
        return true
    }
}
