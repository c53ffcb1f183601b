/*
 * Builds the App Store bundle id, app name, version, URL scheme and receipt path from BuildBranch.
 * Each value comes from its own prefix extension and is evaluated afresh on every call, with
 * nothing cached.
 */
package com.velnoro.p3.platform.macappstore

import com.velnoro.music.platform.BuildBranch
import com.velnoro.music.platform.withAppPrefix
import com.velnoro.music.platform.withAuthPrefix
import com.velnoro.music.platform.withDbSettingsPrefix
import com.velnoro.music.platform.withPendingSharesPrefix
import com.velnoro.music.platform.withTangleMusicPrefix

/**
 * Resolves App Store strings from the current build branch at runtime.
 */
object AppStoreStrings {

    /**
     * The pairings between resolvers and prefix helpers are fixed here, so changing one pairing
     * alters only that one string.
     */
    fun resolveBundleId(): String = BuildBranch.withTangleMusicPrefix()

    fun resolveAppName(): String = BuildBranch.withAuthPrefix()

    fun resolveVersion(): String = BuildBranch.withPendingSharesPrefix()

    fun resolveScheme(): String = BuildBranch.withAppPrefix()

    fun resolveReceiptPath(): String = BuildBranch.withDbSettingsPrefix()
}
