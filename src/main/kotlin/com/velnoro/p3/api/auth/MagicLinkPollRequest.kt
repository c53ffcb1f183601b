/*
 * Serializable request holding a single, required poll identifier string.
 */
package com.velnoro.p3.api.auth

import kotlinx.serialization.Serializable

@Serializable data class MagicLinkPollRequest(val pollId: String)
