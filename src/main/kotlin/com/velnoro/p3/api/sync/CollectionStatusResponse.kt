/*
 * Serializable holder of highestServerSeq and deviceCount; pendingCount decodes to null when
 * absent.
 */
package com.velnoro.p3.api.sync

import kotlinx.serialization.Serializable

@Serializable
data class CollectionStatusResponse(
    val highestServerSeq: Long,
    val deviceCount: Int,
    val pendingCount: Long? = null
)
