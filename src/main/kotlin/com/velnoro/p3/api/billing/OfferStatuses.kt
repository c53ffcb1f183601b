/*
 * Known offer section types, plus lowercasing an enum name into its wire form.
 */
@file:JvmName("OfferStatuses")

package com.velnoro.p3.api.billing

val offerStatuses: Set<String> = setOf("available_now", "coming_more", "coming_soon")

fun toWireName(status: Enum<*>): String = status.name.lowercase()
