package com.velnoro.app.platform.features

import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Mirrors DevOptionsFlagStore's two demo override flags into Settings. Stored values are applied
 * at start; afterwards non-null values are written and the key is removed when an override is
 * cleared.
 */
class OverrideSettingsBinder(
    private val settings: Settings,
    flagStore: DevOptionsFlagStore,
    scope: CoroutineScope,
) {
    init {
        bindDemoFlag(STORE_PURCHASE_KEY, flagStore.storePurchaseDemoOverride, flagStore::setStorePurchaseDemoOverride, scope)
        bindDemoFlag(LABEL_STORE_KEY, flagStore.labelStoreDemoOverride, flagStore::setLabelStoreDemoOverride, scope)
    }

    private fun bindDemoFlag(
        key: String,
        flow: StateFlow<Boolean?>,
        setter: (Boolean?) -> Unit,
        scope: CoroutineScope,
    ) {
        // Only a stored value is applied; with no stored key the setter is not called.
        settings.getBooleanOrNull(key)?.let(setter)
        scope.launch {
            flow
                .drop(1)
                .collect { value ->
                    if (value == null) {
                        // Dropping the key means the next start applies no override.
                        settings.remove(key)
                    } else {
                        settings.putBoolean(key, value)
                    }
                }
        }
    }

    private companion object {
        /**
         * Renaming either key orphans overrides already stored under the old name.
         */
        const val STORE_PURCHASE_KEY: String = "demo.flags.storePurchaseDemo"
        const val LABEL_STORE_KEY: String = "demo.flags.labelStoreDemo"
    }
}
