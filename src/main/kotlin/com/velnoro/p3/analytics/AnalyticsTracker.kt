package com.velnoro.p3.analytics

/**
 * Records named analytics events with optional properties.
 */
interface AnalyticsTracker {
    /** Tracks [name] with no properties. */
    fun track(name: String)

    /** Tracks [name] with [properties]. */
    fun track(name: String, properties: Map<String, Any>)

    /** Tracks [name] with the single property [key]; a null [value] leaves the property out. */
    fun track(name: String, key: String, value: Any?)
}
