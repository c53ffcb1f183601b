package com.velnoro.p3.platform.sharedplaylist

import com.velnoro.p3.api.sharedplaylist.SharedPlaylistState

/** Result of polling a saved playlist's upstream state. */
sealed interface SharedPlaylistPollResult {
  /** Nothing changed upstream. */
  data object NotModified : SharedPlaylistPollResult

  /** The upstream playlist changed; [state] is its new state. */
  data class Changed(val state: SharedPlaylistState) : SharedPlaylistPollResult
}
