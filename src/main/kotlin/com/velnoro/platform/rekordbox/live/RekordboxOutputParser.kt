/*
 * Parsing helpers that find the rekordbox and agent processes by executable path, read the port,
 * database path and app version from options JSON, and pull one string value out of plist XML
 * text.
 */
package com.velnoro.platform.rekordbox.live

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Takes the first match for each path, and either result may be null on its own.
 */
fun pairProcesses(processes: List<RunningProcess>): Pair<RunningProcess?, RunningProcess?> {
    val rekordboxProcess = processes.firstOrNull { it.command.endsWith("/rekordbox.app/Contents/MacOS/rekordbox") }
    val agentProcess = processes.firstOrNull { it.command.endsWith("/rekordboxAgent.app/Contents/MacOS/rekordboxAgent") }
    return rekordboxProcess to agentProcess
}

fun parseOptions(text: String): RekordboxAgentOptions? {
    val root = Json.parseToJsonElement(text) as? JsonObject ?: return null
    var port: Int? = null
    var dbPath: String? = null
    var appVersion: String? = null

    // Expects an array of key-value arrays; malformed entries are skipped, and a repeated key
    // overwrites the earlier value.
    val options = root["options"] as? JsonArray ?: return null
    for (optionElement in options) {
        val pair = optionElement as? JsonArray ?: continue
        val key = (pair.getOrNull(0) as? JsonPrimitive)?.contentOrNull ?: continue
        when (key) {
            "port" -> port = (pair.getOrNull(1) as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
            "db-path" -> dbPath = (pair.getOrNull(1) as? JsonPrimitive)?.contentOrNull
            "app_ver" -> appVersion = (pair.getOrNull(1) as? JsonPrimitive)?.contentOrNull
        }
    }

    // A non-numeric port or a blank db-path gives null, while appVersion may be absent.
    return if (port == null || dbPath.isNullOrBlank()) null else RekordboxAgentOptions(port, dbPath, appVersion)
}

fun plistValue(plist: String, key: String): String? {
    val escapedKey = Regex.escape(key)
    // Only a string value directly after the key matches, so <key>K</key> <string> 7.0 </string>
    // gives 7.0, and a value of only spaces trims to empty and returns null.
    val regex = Regex("<key>${escapedKey}</key>\\s*<string>([^<]+)</string>")
    return regex.find(plist)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
}
