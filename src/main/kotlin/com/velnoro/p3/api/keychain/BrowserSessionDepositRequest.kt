/*
 * Serializable request pairing a required revision number with a list of cookie entries.
 */
package com.velnoro.p3.api.keychain

import kotlinx.serialization.Serializable

@Serializable
data class BrowserSessionDepositRequest(
  val revision: Long,
  val cookies: List<RoamedSessionCookieDto>,
)
