/*
 * Derives a region from the JVM default locale through RegionResolver, using its country or, when
 * that is blank, its whole language tag.
 */
package com.velnoro.p3.logging

import java.util.Locale

object LocaleRegion {
    internal fun defaultRegion(): String {
        val locale = Locale.getDefault()
        val country = locale.country
        return RegionResolver.regionFromTag(country.ifBlank { locale.toLanguageTag() })
    }
}
