/*
 * Chooses which OAuth client id and secret to use. The custom pair wins only when custom mode is
 * on and the custom id is not blank; otherwise the default pair is returned. Custom mode defaults
 * to on when the platform's OS name starts with "Android", ignoring case.
 */
package com.velnoro.p3.platform.youtube.api

import com.velnoro.app.createPlatformInfo

object YouTubeCredentialsFactory {
    fun create(
        useCustomCredentials: Boolean = createPlatformInfo().osName.startsWith("Android", ignoreCase = true),
        customClientId: String = "",
        customClientSecret: String = "",
        defaultClientId: String = "YOUR_YOUTUBE_CLIENT_ID",
        defaultClientSecret: String = "YOUR_YOUTUBE_CLIENT_SECRET",
    ): YouTubeOAuthCredentials {
        return when {
            // Only the id is checked for blankness, so a custom pair with an empty secret still
            // passes.
            useCustomCredentials && customClientId.isNotBlank() -> {
                YouTubeOAuthCredentials(customClientId, customClientSecret)
            }
            else -> {
                YouTubeOAuthCredentials(defaultClientId, defaultClientSecret)
            }
        }
    }
}
