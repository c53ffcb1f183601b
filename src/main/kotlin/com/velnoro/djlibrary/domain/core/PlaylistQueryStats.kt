/*
 * Counts and summed durations for a playlist query, split into total and available, plus a
 * duplicate count.
 */
package com.velnoro.djlibrary.domain.core

data class PlaylistQueryStats(
	val totalEntryCount: Int,
	val totalDuration: Long,
	val availableEntryCount: Int,
	val availableDuration: Long,
	val duplicateCount: Int
)
