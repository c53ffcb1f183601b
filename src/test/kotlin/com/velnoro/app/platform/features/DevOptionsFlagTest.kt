/*
 * Checks the rules behind dev-option flags by calling each function with direct inputs.
 * isVisibleIn decides per app flavor, AppFlavor.parse reads text, and groupIntoSections orders
 * groups. shouldShow and flagDefault decide visibility and defaults. No store or UI takes part.
 */
package com.velnoro.app.platform.features

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DevOptionsFlagTest {

    @Test
    fun `dev-option flags are shown only in debug builds and demo flags stay hidden there`() {
        // In DEBUG a normal flag shows and a demo flag doesn't, and in RELEASE no flag shows.
        assertTrue(isVisibleIn(DevOptionsFlag.INBOX, AppFlavor.DEBUG))
        assertFalse(isVisibleIn(DevOptionsFlag.STORE_PURCHASE_DEMO, AppFlavor.DEBUG))
        assertTrue(DevOptionsFlag.entries.none { isVisibleIn(it, AppFlavor.RELEASE) })
        // parse trims spaces and ignores case, and null gives RELEASE.
        assertEquals(AppFlavor.DEBUG, AppFlavor.parse(" Debug "))
        assertEquals(AppFlavor.RELEASE, AppFlavor.parse(null))
    }

    @Test
    fun `sections come in display order with release versions sorted numerically`() {
        // The groups are given in mixed order, and two flags share Release 1.10.
        val groups = mapOf(
            DevOptionsFlag.INBOX to DevOptionsFlagGroup.Release("1.10"),
            DevOptionsFlag.GHOST_CHANGES to DevOptionsFlagGroup.Demo,
            DevOptionsFlag.SPOTIFY to DevOptionsFlagGroup.Release("1.9"),
            DevOptionsFlag.SHARED_PLAYLISTS to DevOptionsFlagGroup.Developer,
            DevOptionsFlag.INBOX_FEDIVERSE to DevOptionsFlagGroup.Release("1.10"),
        )

        // The lambda supplies each flag's group.
        val sections = groupIntoSections(groups.keys.toList()) { groups.getValue(it) }

        // The expected order is Developer, then releases by number, then Demo. By number 1.9 comes
        // before 1.10, which text order would reverse. Flags inside a section keep their input
        // order.
        assertEquals(
            listOf(
                DevOptionsFlagSection(DevOptionsFlagGroup.Developer, listOf(DevOptionsFlag.SHARED_PLAYLISTS)),
                DevOptionsFlagSection(DevOptionsFlagGroup.Release("1.9"), listOf(DevOptionsFlag.SPOTIFY)),
                DevOptionsFlagSection(
                    DevOptionsFlagGroup.Release("1.10"),
                    listOf(DevOptionsFlag.INBOX, DevOptionsFlag.INBOX_FEDIVERSE),
                ),
                DevOptionsFlagSection(DevOptionsFlagGroup.Demo, listOf(DevOptionsFlag.GHOST_CHANGES)),
            ),
            sections,
        )
    }

    @Test
    fun `a forced or remote flag shows and the built-in default counts only outside debug`() {
        // forceShow or enableVisibility on its own shows a flag, even in debug with its default
        // off.
        assertTrue(shouldShow(forceShow = true, enableVisibility = false, isDebug = true, enableByDefault = false))
        assertTrue(shouldShow(forceShow = false, enableVisibility = true, isDebug = true, enableByDefault = false))
        // enableByDefault shows a flag outside debug but not in debug.
        assertTrue(shouldShow(forceShow = false, enableVisibility = false, isDebug = false, enableByDefault = true))
        assertFalse(shouldShow(forceShow = false, enableVisibility = false, isDebug = true, enableByDefault = true))
        // SPOTIFY defaults to on and INBOX to off.
        assertTrue(flagDefault(DevOptionsFlag.SPOTIFY))
        assertFalse(flagDefault(DevOptionsFlag.INBOX))
    }
}
