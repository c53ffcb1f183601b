/*
 * Shares one Json instance that ignores unknown keys, omits nulls and writes defaults.
 */
package com.velnoro.data.sync

import kotlinx.serialization.json.Json

object JsonConfig {
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }
}
