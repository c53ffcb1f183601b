package com.velnoro.data.sync

/**
 * Aggregation of the roaming and local preference catalogs.
 *
 * The combined list is built lazily on first access: the roaming
 * preferences first, followed by the local ones.
 */
object PreferenceCatalogs {

    /**
     * Built only once, on first access. The default lazy mode is synchronized, so concurrent first
     * callers share one list.
     */
    @get:JvmName("catalogsValue")
    private val catalogs: List<SyncItem> by lazy { buildCatalogs() }

    /** Returns the catalogs as a flat list. */
    fun getCatalogs(): List<SyncItem> = catalogs

    private fun buildCatalogs(): List<SyncItem> = buildList {
        addAll(RoamingPreferenceCatalog.preferences)
        addAll(LocalPreferenceCatalog.getPreferences())
    }
}
