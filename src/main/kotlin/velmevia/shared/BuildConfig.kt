/*
 * Holds compile-time string constants for branch naming, client credentials for several music and
 * analytics services, two HMAC signing secrets and a server environment override. Because each is
 * a const val, Kotlin copies its value into every caller at compile time, so a changed value takes
 * effect only once dependent code is recompiled.
 */
package velmevia.shared

/**
 * Compile-time configuration constants.
 */
object BuildConfig {
    const val GIT_BRANCH: String = ""
    const val BRANCH_SUFFIX: String = ""
    const val BRANCH_DOT_SUFFIX: String = ""
    const val BRANCH_DISPLAY_SUFFIX: String = ""
    /**
     * This object only stores these values; nothing in it checks or validates them.
     */
    const val SPOTIFY_CLIENT_ID: String = "YOUR_SPOTIFY_CLIENT_ID"
    const val YOUTUBE_CLIENT_ID: String = "YOUR_YOUTUBE_CLIENT_ID"
    const val YOUTUBE_CLIENT_SECRET: String = "YOUR_YOUTUBE_CLIENT_SECRET"
    const val YOUTUBE_CLIENT_ID_ANDROID: String = ""
    const val YOUTUBE_CLIENT_SECRET_ANDROID: String = ""
    const val SOUNDCLOUD_CLIENT_ID: String = "YOUR_SOUNDCLOUD_CLIENT_ID"
    const val SOUNDCLOUD_CLIENT_SECRET: String = "YOUR_SOUNDCLOUD_CLIENT_SECRET"
    const val POSTHOG_API_KEY: String = "YOUR_POSTHOG_API_KEY"
    const val POSTHOG_HOST: String = "https://eu.i.posthog.com"
    const val DISCOGS_CONSUMER_KEY: String = "YOUR_DISCOGS_CONSUMER_KEY"
    const val DISCOGS_CONSUMER_SECRET: String = "YOUR_DISCOGS_CONSUMER_SECRET"
    const val TIDAL_CLIENT_ID: String = "YOUR_TIDAL_CLIENT_ID"
    const val APPLE_MUSIC_DEVELOPER_TOKEN: String = "YOUR_APPLE_MUSIC_DEVELOPER_TOKEN"
    const val APPLE_MUSIC_MUSIC_USER_TOKEN: String = ""
    /**
     * This object holds a development secret and a second secret side by side but does not choose
     * between them.
     */
    const val TANGLE_HMAC_SECRET: String = "YOUR_TANGLE_HMAC_SECRET"
    const val TANGLE_DEV_HMAC_SECRET: String = "YOUR_TANGLE_DEV_HMAC_SECRET"
    const val SERVER_ENV_OVERRIDE: String = ""
}
