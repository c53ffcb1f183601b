/*
 * Holds fixed sets of table names for sync; allTables lists every synced table, and
 * capturePostTables is a subset of it.
 */
package com.velnoro.data.sync

object SyncTableNames {
    private val omcTables = setOf("omc_data")

    private val captureParseTables = setOf(
        "capture_post_parse",
        "capture_extraction",
        "capture_match_hint",
    )

    val capturePostTables = setOf(
        "capture_post",
        "capture_extraction_state",
    )

    /**
     * As a Set, lookups match exact names and the listed order has no meaning; each capture_ table
     * here also appears in one of the narrower sets above.
     */
    val allTables = setOf(
        "source_instance",
        "snapshot",
        "track",
        "source_track",
        "library_folder",
        "tag",
        "visibility_override",
        "tag_membership",
        "playlist_position",
        "link_group",
        "album",
        "album_source",
        "track_album",
        "artist",
        "track_artist",
        "genre",
        "track_genre",
        "image",
        "saved_filter",
        "source_default_tag",
        "preference",
        "entity_alias",
        "capture_post",
        "capture_post_parse",
        "capture_extraction",
        "capture_extraction_state",
        "capture_match_hint",
        "track_split",
    )
}
