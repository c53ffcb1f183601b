/*
 * A serializable flag holder; a missing store field decodes as false.
 */
package com.velnoro.p3.domain.update

import kotlinx.serialization.Serializable

@Serializable
data class WindowsStoreSlot(
    val store: Boolean = false,
)
