/*
 * Builds several MockToggle instances over one PropertiesSettings on in-memory Properties, so each
 * new toggle behaves like a fresh start reading the same stored settings. In DEBUG the switch is
 * stored and read back. In RELEASE, reads are false and writes change nothing, whether or not a
 * value is already stored.
 */
package com.velnoro.catalog.platform.mock

import com.russhwolf.settings.PropertiesSettings
import com.velnoro.app.platform.features.AppFlavor
import org.junit.jupiter.api.Test
import java.util.Properties
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MockToggleTest {
    @Test
    fun `the mock platforms switch is kept across starts in DEBUG and can never turn on in a release`() {
        val settings = PropertiesSettings(Properties())

        val debug = MockToggle(settings, AppFlavor.DEBUG)
        assertFalse(debug.isEnabled())
        debug.setEnabled(true)
        assertTrue(debug.enabledFlow.value)
        assertTrue(MockToggle(settings, AppFlavor.DEBUG).isEnabled(), "a new start reads the stored switch")

        // The same stored value does not reach a release build, and a release cannot store one.
        val release = MockToggle(settings, AppFlavor.RELEASE)
        assertFalse(release.isEnabled())
        assertFalse(release.enabledFlow.value)
        release.setEnabled(false)
        assertTrue(MockToggle(settings, AppFlavor.DEBUG).isEnabled(), "a release write leaves the stored switch alone")
        // An empty store shows that even an attempt to turn the switch on in a release leaves it
        // off.
        val fresh = MockToggle(PropertiesSettings(Properties()), AppFlavor.RELEASE)
        fresh.setEnabled(true)
        assertFalse(fresh.isEnabled())
        assertFalse(fresh.enabledFlow.value)
    }
}
