/*
 * Pairs an OAuth client id with its secret; equality compares both.
 */
package com.velnoro.p3.platform.youtube.api

data class YouTubeOAuthCredentials(
    val clientId: String,
    val clientSecret: String,
)
