/*
 * Describes one filterable field: its key, its default operator and the operator specs it accepts,
 * serializable with kotlinx. label turns the key into display text for a given surface, and
 * supports checks an operator against the specs.
 */
package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

@Serializable
data class CanonicalFilterFieldSpec(
    val key: CanonicalFilterFieldKey,
    val defaultOperator: CanonicalFilterOperator,
    val operators: List<CanonicalOperatorSpec>,
    val notes: String? = null,
) {
    /**
     * Only Title and AddedOn change with the surface, gaining a "Track" prefix on Lists; the other
     * named keys read the same everywhere.
     */
    fun label(surface: FilterSurface): String {
        // Keys without a branch fall back to their key string with the first character uppercased,
        // so "genre" would show as "Genre".
        return when (key) {
            CanonicalFilterFieldKey.Title -> if (surface == FilterSurface.Lists) "Track title" else "Title"
            CanonicalFilterFieldKey.AddedOn -> if (surface == FilterSurface.Lists) "Track added on" else "Added on"
            CanonicalFilterFieldKey.TrackCount -> "Track count"
            CanonicalFilterFieldKey.AvgBpm -> "Avg. BPM"
            CanonicalFilterFieldKey.AvgRating -> "Avg. rating"
            CanonicalFilterFieldKey.AvgDuration -> "Avg. duration"
            CanonicalFilterFieldKey.HasDuplicates -> "Duplicated"
            CanonicalFilterFieldKey.HasLocalFile -> "Has files"
            CanonicalFilterFieldKey.HasMissingDetails -> "Missing details"
            CanonicalFilterFieldKey.HasUnavailableTracks -> "Unavailable tracks"
            CanonicalFilterFieldKey.ShowHiddenTracks -> "Visibility"
            CanonicalFilterFieldKey.PendingState -> "Pending state"
            CanonicalFilterFieldKey.LinkedTags -> "Linked tags"
            CanonicalFilterFieldKey.ReleaseDate -> "Release date"
            CanonicalFilterFieldKey.SavedFilter -> "Saved filter"
            else -> key.key.replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * An empty operators list returns false, and defaultOperator is not consulted here.
     */
    fun supports(operator: CanonicalFilterOperator): Boolean {
        return operators.any { it.operator == operator }
    }
}
