/*
 * Tells whether a platform's grant can be refreshed: YouTube, SoundCloud, Funkwhale.
 */
package com.velnoro.platform.auth

fun isRefreshable(platform: OAuthPlatform): Boolean =
    platform == OAuthPlatform.YouTube || platform == OAuthPlatform.SoundCloud || platform == OAuthPlatform.Funkwhale
