package com.velnoro.p3.platform.bundle

/**
 * A ready-to-launch relaunch plan. [clearJpackageEnvironment] marks plans
 * whose child re-runs a jpackage wrapper, started with `_JPACKAGE_LAUNCHER`
 * and `LD_LIBRARY_PATH` unset.
 */
data class Relaunch(
    val command: List<String>,
    val keepsOutput: Boolean = false,
    val clearJpackageEnvironment: Boolean = false,
)
