/*
 * Connection status: connected with a username, not connected, or unsupported.
 */
package com.velnoro.music.platform

sealed interface ConnectionState {
  data class Connected(val username: String) : ConnectionState
  data object NotConnected : ConnectionState
  data object Unsupported : ConnectionState
}
