package com.velnoro.p3.ui.shell.sidebar

/**
 * Application-level donate action wiring.
 */
internal object DonateLinks {
    /** Optional donate label. */
    val donateLabel: String? = "Buy us a coffee"

    /** Optional donate destination URL. */
    val donateUrl: String? = "https://buymeacoffee.com/example"
}
