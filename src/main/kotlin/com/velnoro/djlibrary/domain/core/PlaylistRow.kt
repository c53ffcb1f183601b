/*
 * One occurrence of an entangled track in a playlist, with its source, availability, order rank
 * and optional sibling flag.
 */
package com.velnoro.djlibrary.domain.core

data class PlaylistRow(
	val entangledTrack: EntangledTrack,
	val occurrence: PositionEntry,
	val occurrenceSource: Source,
	val isAvailableInCurrentSource: Boolean,
	val playlistOrderRank: Int,
	val isSiblingTrack: Boolean?
)
