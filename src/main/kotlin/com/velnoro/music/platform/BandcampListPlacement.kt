/*
 * Records where a Bandcamp track sits in one named list: its position, when it was added and any
 * extra metadata.
 */
package com.velnoro.music.platform

import com.velnoro.djlibrary.domain.core.Metadata
import com.velnoro.djlibrary.domain.core.Source
import kotlin.time.Instant

internal data class BandcampListPlacement(
  val listId: String,
  val source: Source.Bandcamp,
  val position: Int,
  val addedAt: Instant?,
  val extraMetadata: List<Metadata>,
)
