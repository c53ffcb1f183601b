package com.velnoro.p3.domain.sync.combined

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.djlibrary.domain.core.Tag

/**
 * A track of a combined list that was refused by one or more sources.
 *
 * This is per-group-per-track — the same track id in two different link
 * groups gives two separate entries.
 *
 * @property linkGroupId The link group this track belongs to.
 * @property listName The display name of the list.
 * @property trackId The combined list's ID for this track.
 * @property title The track title for display.
 * @property artist The track artist for display, or null if unknown.
 * @property keptBy Tags that kept this track, with `(tag, idAtSource)` pairs.
 * @property refusedBy Source types that refused this track.
 */
data class LostCombinedTrack(
	val linkGroupId: Long,
	val listName: String,
	val trackId: Long,
	val title: String,
	val artist: String?,
	val keptBy: List<KeptBy>,
	val refusedBy: Set<SourceType>
) {
	/**
	 * Composite key of group and track: `"$linkGroupId:$trackId"`.
	 */
	val trackKey: String get() = "$linkGroupId:$trackId"

	/**
	 * Display label combining title and artist when available.
	 * Returns `"$title ($artist)"` if artist is non-null,
	 * otherwise just `title`.
	 */
	val displayTitle: String get() = if (artist != null) "$title ($artist)" else title

	/**
	 * A tag that kept this track.
	 *
	 * @property tag The tag that kept this track.
	 * @property idAtSource The track's ID at the tag's source.
	 */
	data class KeptBy(
		val tag: Tag,
		val idAtSource: String
	)
}
