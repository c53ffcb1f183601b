package com.velnoro.app.platform.features

/**
 * The build flavor, read from the `tangle.desktop.flavor` system property ("debug" or "release").
 */
enum class AppFlavor {
    DEBUG,
    RELEASE,
    ;

    companion object {
        /** "debug" in any case gives DEBUG; anything else, or no value, gives RELEASE. */
        fun parse(value: String?): AppFlavor =
            if (value?.trim().equals("debug", ignoreCase = true)) DEBUG else RELEASE
    }
}
