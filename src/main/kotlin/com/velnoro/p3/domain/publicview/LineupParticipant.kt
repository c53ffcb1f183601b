/*
 * Serializable lineup participant: a name plus optional aliases, empty by default.
 */
package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * Input may omit aliases, and an empty default isn't encoded unless encodeDefaults is enabled.
 */
@Serializable
data class LineupParticipant(val name: String, val aliases: List<String> = emptyList())
