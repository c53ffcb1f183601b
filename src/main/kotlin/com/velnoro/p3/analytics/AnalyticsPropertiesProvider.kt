package com.velnoro.p3.analytics

/**
 * Supplies the current set of analytics properties.
 */
fun interface AnalyticsPropertiesProvider {
    /**
     * Values are non-null, so a property without a value must be left out.
     */
    fun current(): Map<String, Any>
}
