/*
 * Carries the text, media links, owner name and widget defaults that present a public view, as a
 * kotlinx-serializable value.
 */
package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * When decoding, input may leave out any field except title, which has no default.
 */
@Serializable
data class PublicViewPresentation(
    val title: String,
    val subtitle: String? = null,
    val frontend: String = "default",
    val backgroundImageUrl: String? = null,
    val pictureUrl: String? = null,
    val pictureCaption: String? = null,
    val videoUrl: String? = null,
    val ownerDisplayName: String? = null,
    val widgets: List<WidgetDefault> = emptyList(),
)
