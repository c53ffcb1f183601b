package com.velnoro.app.domain.filtering

import kotlinx.serialization.Serializable

/** Fields a filter row can test; [key] is the string stored in the row's fieldKey. */
@Serializable
enum class CanonicalFilterFieldKey(val key: String) {
    Title("title"),
    Artist("artist"),
    Album("album"),
    Source("source"),
    SavedFilter("savedFilter"),
    Tag("tag"),
    Playlist("playlist"),
    Bpm("bpm"),
    Key("key"),
    Rating("rating"),
    Duration("duration"),
    ReleaseDate("releaseDate"),
    AddedOn("addedOn"),
    Genre("genre"),
    Comment("comment"),
    Label("label"),
    Color("color"),
    HasDuplicates("hasDuplicates"),
    HasLocalFile("hasLocalFile"),
    HasMissingDetails("hasMissingDetails"),
    ShowHiddenTracks("showHiddenTracks"),
    Type("type"),
    PendingState("pendingState"),
    LinkedTags("linkedTags"),
    AvgBpm("avgBpm"),
    AvgRating("avgRating"),
    AvgDuration("avgDuration"),
    TrackCount("trackCount"),
    HasUnavailableTracks("hasUnavailableTracks");

    companion object {
        /** The field stored under [key], or null for an unknown key. */
        fun fromKey(key: String): CanonicalFilterFieldKey? = entries.firstOrNull { it.key == key }
    }
}
