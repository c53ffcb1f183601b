/*
 * Exposes the demo store state as read-only StateFlows over private mutable ones. The selected
 * store is restored from Settings at construction and written back on each selectStore; reset
 * empties purchases and loaded keys but leaves the selection as it is.
 */
package com.velnoro.p3.domain.storedemo

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Persists the store selection; the demo's purchased items and loaded keys
 *  are kept in memory only. No real money moves behind any of this. */
class DemoPurchaseTracker(private val settings: Settings) {
    /**
     * Falls back to Bandcamp when no name is saved or the saved name matches no entry.
     */
    private val selectedStoreState = MutableStateFlow(
        DemoStore.entries.find { it.name == settings.getStringOrNull(TARGET_KEY) } ?: DemoStore.Bandcamp,
    )
    val selectedStore: StateFlow<DemoStore> = selectedStoreState.asStateFlow()

    private val purchasedByStoreState = MutableStateFlow<Map<DemoStore, Set<String>>>(emptyMap())
    val purchasedByStore: StateFlow<Map<DemoStore, Set<String>>> = purchasedByStoreState.asStateFlow()

    private val loadedKeysState = MutableStateFlow<Set<String>>(emptySet())
    val loadedKeys: StateFlow<Set<String>> = loadedKeysState.asStateFlow()

    fun selectStore(store: DemoStore) {
        selectedStoreState.value = store
        settings.putString(TARGET_KEY, store.name)
    }

    fun addPurchasedItems(store: DemoStore, items: Collection<String>) {
        // Unions the items into that store's set, so duplicates collapse; update retries the
        // lambda if another writer changes the map meanwhile.
        purchasedByStoreState.update { current -> current + (store to (current[store].orEmpty() + items)) }
    }

    fun addLoadedKey(key: String) {
        loadedKeysState.update { it + key }
    }

    fun reset() {
        purchasedByStoreState.value = emptyMap()
        loadedKeysState.value = emptySet()
    }

    private companion object {
        const val TARGET_KEY = "demo.storePurchase.target"
    }
}
