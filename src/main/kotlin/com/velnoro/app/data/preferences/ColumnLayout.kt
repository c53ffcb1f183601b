/*
 * Serializable value that wraps a list of column specs, keeping them in list order.
 */
package com.velnoro.app.data.preferences

import kotlinx.serialization.Serializable

@Serializable
data class ColumnLayout(
    val columns: List<ColumnSpec>
)
