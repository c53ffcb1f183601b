package com.velnoro.platform.tangle

import com.velnoro.app.platform.features.AppFlavor

/** A backend the app can talk to; LOCAL is a server on this machine. */
enum class ServerEnvironment(val label: String, val defaultUrl: String) {
    LOCAL("Local", "http://localhost:8790"),
    DEV("Development", "https://api-dev.service.example"),
    PROD("Production", "https://api.service.example");

    companion object {
        /** Matches a name or label ignoring case; null or unknown gives null. */
        fun fromName(name: String?): ServerEnvironment? {
            val value = name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) || it.label.equals(value, ignoreCase = true) }
        }

        /** Only the DEBUG flavor may choose; it defaults to DEV. Every other flavor uses PROD. */
        fun resolve(preferred: ServerEnvironment?, flavor: AppFlavor): ServerEnvironment =
            if (flavor == AppFlavor.DEBUG) preferred ?: DEV else PROD
    }
}
