/*
 * Compile-time build constants: app version, branch, donate-menu toggle and distribution channel.
 */
package velmevia.composeApp

object BuildConfig {
    const val APP_VERSION = "2.5.1"
    const val GIT_BRANCH = ""
    const val INCLUDE_DONATE_MENU_ITEM = true
    const val DISTRIBUTION_CHANNEL = "desktop_direct"
}
