package com.velnoro.music.platform.opensubsonic

import kotlinx.datetime.LocalDate
import kotlin.time.Instant

/**
 * Normalized view of a Subsonic `<song>` element.
 *
 * Most optional fields stay nullable; [genres] holds the track's genres as a list.
 *
 * [releaseDate] together with [yearOnly] tells whether only the year of the release is known.
 */
data class OpenSubsonicTrack(
  val id: String,
  val title: String,
  val artist: String?,
  val album: String?,
  val albumId: String?,
  val durationSeconds: Int?,
  val trackNumber: Int?,
  val discNumber: Int?,
  val genres: List<String>,
  val releaseDate: LocalDate?,
  val yearOnly: Boolean,
  val isrc: String?,
  val musicBrainzId: String?,
  val suffix: String?,
  val contentType: String?,
  val addedAt: Instant?,
  val coverArt: String?,
)
