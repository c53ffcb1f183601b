/*
 * Port, database path and optional app version parsed from agent options.
 */
package com.velnoro.platform.rekordbox.live

data class RekordboxAgentOptions(
    val port: Int,
    val dbPath: String,
    val appVersion: String?
)
