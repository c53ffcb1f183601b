package com.velnoro.p3.domain.update

/**
 * A public key for updates, identified by [id].
 */
data class UpdatePublicKey(
    val id: String,
    val rawPublicKey: String,
)
