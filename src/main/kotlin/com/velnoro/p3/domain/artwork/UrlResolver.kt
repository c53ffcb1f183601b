package com.velnoro.p3.domain.artwork

import com.velnoro.p3.domain.PreferencesRepository
import com.velnoro.app.domain.capture.MediaUrlResolver
import com.velnoro.app.platform.features.isDebug
import com.velnoro.platform.tangle.EnvironmentManager
import com.velnoro.platform.tangle.ServerEnvironment

/**
 * Thin façade over [MediaUrlResolver] that turns a relative storage key into a fully qualified URL
 * against the current base URL.
 *
 * The base URL is read through a function on every call rather than captured once, so a change of
 * environment or override is picked up by later calls.
 */
class UrlResolver(
    private val baseUrl: () -> String,
) {
    fun resolveUrl(keyOrUrl: String?): String? = MediaUrlResolver.joinUrl(keyOrUrl, baseUrl())

    companion object {
        /**
         * Standard wiring: resolves the base URL from the base-URL override preference and the
         * environment manager's current environment (the build's default environment when there is
         * none). When that yields an empty URL, the default environment's base URL is used.
         */
        fun create(
            preferencesRepository: PreferencesRepository,
            environmentManager: EnvironmentManager?,
        ): UrlResolver = UrlResolver {
            // Debug builds default to DEV, all others to PROD.
            val defaultEnv = if (isDebug) ServerEnvironment.DEV else ServerEnvironment.PROD
            // A missing manager or a null current environment both fall back to the default
            // environment.
            val env = environmentManager?.environmentFlow?.value ?: defaultEnv
            val baseUrl = MediaUrlResolver.resolveUrl(
                preferencesRepository.baseUrlOverride(),
                env,
            )
            // The fallback uses the build default, not env, so an empty result for another
            // environment still yields a default-environment URL.
            baseUrl.ifEmpty { MediaUrlResolver.baseUrlFor(defaultEnv) }
        }
    }
}
