/*
 * Serializable holder for an optional error message; an absent error field decodes as null.
 */
package com.velnoro.platform.bandcampdownloads

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorBody(val error: String? = null)
