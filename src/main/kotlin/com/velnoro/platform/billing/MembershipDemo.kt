package com.velnoro.platform.billing

import com.russhwolf.settings.PreferencesSettings
import com.velnoro.platform.auth.SessionStore
import com.velnoro.app.platform.features.isDebug
import java.util.prefs.Preferences

/** True when debug features are on and the `tangle.membership.demo` system property is "true". */
fun isDemoEnabled(): Boolean =
    isDebug && System.getProperty("tangle.membership.demo") == "true"

/**
 * The dev-auth accounts stored under user preference nodes named `tangle-dev-auth-*`, sorted by
 * node name, each as a [SessionStore] over its own settings node. Accounts missing either stored
 * session value are skipped. Empty unless [isDemoEnabled].
 */
fun listDemoAccounts(): List<SessionStore> {
    // Returns before any preference node is read, so without debug features and the property no
    // accounts are listed.
    if (!isDemoEnabled()) return emptyList()
    val root = Preferences.userRoot()
    // childrenNames has no defined order, so sorting keeps the account list stable between calls.
    return root.childrenNames()
        .filter { it.startsWith("tangle-dev-auth-") }
        .sorted()
        .map { SessionStore(PreferencesSettings(root.node(it))) }
        .filter { it.accessToken != null && it.userId != null }
}
