/*
 * Serializable message whose type field defaults to the TYPE constant, with an optional revision
 * number left null unless set.
 */
package com.velnoro.p3.api.keychain

import kotlinx.serialization.Serializable

@Serializable
data class BrowserSessionChangedMessage(
  val type: String = TYPE,
  val revision: Long? = null,
) {
  companion object {
    const val TYPE = "browser_session_changed"
  }
}
