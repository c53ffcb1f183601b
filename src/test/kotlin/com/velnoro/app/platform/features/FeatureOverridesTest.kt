/*
 * Checks that flag choices outlive a restart by building new stores over one in-memory Properties
 * settings. OverrideSettingsBinder ties a DevOptionsFlagStore to those settings within the test's
 * background scope. FeatureOverrideStore persists through a SettingsPreferencesRepository built
 * over the same settings.
 */
package com.velnoro.app.platform.features

import com.russhwolf.settings.PropertiesSettings
import com.velnoro.app.data.preferences.SettingsPreferencesRepository
import com.velnoro.p3.di.AppModules4
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test
import org.koin.dsl.koinApplication
import java.util.Properties
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * UnconfinedTestDispatcher starts coroutines eagerly, so bound values show up without advancing
 * test time.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class FeatureOverridesTest {

    private val settings = PropertiesSettings(Properties())

    @Test
    fun `a dev-option override is stored and applied again on the next start`() = runTest(UnconfinedTestDispatcher()) {
        // The binder is created only for its effect, and backgroundScope is cancelled when the
        // test ends.
        val store = DevOptionsFlagStore().apply { OverrideSettingsBinder(settings, this, backgroundScope) }
        assertNull(store.storePurchaseDemoOverride.value)

        store.setStorePurchaseDemoOverride(true)
        // A fresh store bound to the same settings reads back the stored true.
        val nextStart = DevOptionsFlagStore().apply { OverrideSettingsBinder(settings, this, backgroundScope) }
        assertEquals(true, nextStart.storePurchaseDemoOverride.value)

        // Clearing the override removes it for later starts.
        nextStart.setStorePurchaseDemoOverride(null)
        val third = DevOptionsFlagStore().apply { OverrideSettingsBinder(settings, this, backgroundScope) }
        assertNull(third.storePurchaseDemoOverride.value)
    }

    @Test
    fun `beta feature choices persist and offered features only grow`() {
        val preferences = SettingsPreferencesRepository(settings, AppModules4.RootSyncForwarder(koinApplication().koin), ready = true)
        val features = FeatureOverrideStore(preferences)

        // inbox is forced on and then off, so only ghost-changes stays forced.
        features.setFlag("inbox", enabled = true)
        features.setFlag("ghost-changes", enabled = true)
        features.setFlag("inbox", enabled = false)
        // setEnabledFlags adds to the enabled set rather than replacing it, so inbox and then
        // sound-similarity leave both enabled.
        features.setEnabledFlags(setOf("inbox"))
        features.setEnabledFlags(setOf("sound-similarity"))

        val nextStart = FeatureOverrideStore(preferences)
        assertEquals(setOf("ghost-changes"), nextStart.forcedFlags.value)
        assertEquals(setOf("inbox", "sound-similarity"), nextStart.enabledFlags.value)
    }
}
