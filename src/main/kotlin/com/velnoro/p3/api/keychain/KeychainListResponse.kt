/*
 * Serializable response that wraps a list of keychain grant records.
 */
package com.velnoro.p3.api.keychain

import kotlinx.serialization.Serializable

@Serializable
data class KeychainListResponse(
    val grants: List<KeychainGrantDto>,
) {
    companion object
}
