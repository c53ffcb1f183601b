/*
 * Serializable description of one column: its key, plus optional width in dp and visibility, both
 * null when omitted.
 */
package com.velnoro.app.data.preferences

import kotlinx.serialization.Serializable

@Serializable
data class ColumnSpec(
    val key: String,
    val widthDp: Float? = null,
    val visible: Boolean? = null
)
