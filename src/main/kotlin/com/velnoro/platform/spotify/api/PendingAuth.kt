/*
 * Bundles an in-flight OAuth request's platform, code and error callbacks, and its timeout job.
 */
package com.velnoro.platform.spotify.api

import com.velnoro.platform.auth.OAuthPlatform
import kotlinx.coroutines.Job

internal data class PendingAuth(
    val platform: OAuthPlatform,
    val onCode: suspend (String) -> Unit,
    val onError: (String) -> Unit,
    val timeoutJob: Job,
)
