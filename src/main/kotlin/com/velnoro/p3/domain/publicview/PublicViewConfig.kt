/*
 * Serializable settings for one public view, tying an owner and playlist tag key to optional
 * lineup and surface ids.
 */
package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * Decoded input must supply slug, ownerUserId, playlistTagKey and presentation; omitted status
 * becomes DRAFT.
 */
@Serializable
data class PublicViewConfig(
    val slug: String,
    val ownerUserId: String,
    val playlistTagKey: String,
    val lineupId: String? = null,
    val surfaceId: String? = null,
    val distribution: DistributionParams = DistributionParams(),
    val presentation: PublicViewPresentation,
    val status: PublicViewStatus = PublicViewStatus.DRAFT,
)
