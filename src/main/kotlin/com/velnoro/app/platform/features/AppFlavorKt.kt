/*
 * Reads the tangle.desktop.flavor system property and parses it into an AppFlavor.
 */
package com.velnoro.app.platform.features

internal fun currentFlavor(): AppFlavor =
    AppFlavor.parse(System.getProperty("tangle.desktop.flavor"))
