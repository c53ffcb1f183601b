package com.velnoro.music.platform.opensubsonic

import com.velnoro.p3.platform.subsonic.SubsonicServerInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * API flavor of an Open Subsonic source, derived from the server's reported
 * [SubsonicServerInfo.type] string, the targeted host, and the server version.
 */
@Serializable
public sealed interface OpenSubsonicProfile {
    /**
     * Null only for PersonalServer when no usable type was reported.
     */
    public val serverType: String?

    /** A Funkwhale server. */
    @Serializable
    @SerialName("funkwhale")
    public data class Funkwhale(val version: String? = null) : OpenSubsonicProfile {
        override val serverType: String
            get() = "funkwhale"
    }

    /** A Bandcamp source. */
    @Serializable
    @SerialName("bandcamp")
    public data object Bandcamp : OpenSubsonicProfile {
        override val serverType: String
            get() = "bandcamp"
    }

    /** Any other Open Subsonic server. */
    @Serializable
    @SerialName("personal")
    public data class PersonalServer(
        override val serverType: String? = null,
        val version: String? = null,
    ) : OpenSubsonicProfile

    public companion object ProfileResolver {
        /**
         * Classifies a targeted source: Bandcamp by host (exact or subdomain),
         * Funkwhale by the reported server type, everything else personal.
         */
        public fun resolve(
            baseUrl: String,
            serverInfo: SubsonicServerInfo,
        ): OpenSubsonicProfile =
            if (isBandcampUrl(baseUrl)) {
                // The host check runs first, so a Bandcamp host wins whatever type the server
                // reports.
                Bandcamp
            } else {
                // Matching ignores case and surrounding spaces. A null or blank type becomes
                // PersonalServer with a null serverType.
                when (serverInfo.type?.trim()?.lowercase()?.takeUnless { it.isEmpty() }) {
                    "funkwhale" -> Funkwhale(serverInfo.serverVersion)
                    else -> PersonalServer(
                        serverType = serverInfo.type?.trim()?.lowercase()?.takeUnless { it.isEmpty() },
                        version = serverInfo.serverVersion,
                    )
                }
            }

        /** True when the URL host is bandcamp.com or one of its subdomains. */
        public fun isBandcampUrl(baseUrl: String): Boolean {
            val host = baseUrl.substringAfter("://")
                .substringBefore('/')
                .substringBefore(':')
                .lowercase()
            // The leading dot keeps hosts such as "notbandcamp.com" from matching.
            return host == "bandcamp.com" || host.endsWith(".bandcamp.com")
        }
    }
}
