/*
 * Serializable usage rules for a country code, with separate string lists for subscription and
 * free; each field defaults to null.
 */
package com.velnoro.p3.platform.tidal.models

import kotlinx.serialization.Serializable

@Serializable
internal data class TidalUsageRulesAttributes(
    val countryCode: String? = null,
    val subscription: List<String>? = null,
    val free: List<String>? = null,
)
