package com.velnoro.p3.domain.playback.stream

import com.velnoro.p3.platform.tidal.models.DrmInfo
import com.velnoro.p3.platform.tidal.models.TidalManifestType
import com.velnoro.p3.logging.Logger2
import com.velnoro.streaming.domain.playback.PlaybackCandidate
import com.velnoro.streaming.domain.playback.PlaybackMechanism
import java.util.concurrent.CancellationException

/**
 * Picks a [StreamSource] for a [PlaybackCandidate].
 *
 * - Tidal candidates resolve to an **adaptive stream** from [manifestRepository]:
 *   a DASH / HLS manifest URL, plus a [StreamDrm] when the manifest carries
 *   Widevine / FairPlay licensing info.
 * - Apple Music candidates resolve to a **progressive preview** via
 *   [previewSource].
 *
 * Nothing is resolved when [format] is null.
 *
 * @property manifestRepository loader of Tidal manifests.
 * @property previewSource preview URL provider for Apple Music tracks.
 * @property format adaptive format to request, or null to disable resolution.
 */
class NativeStreamResolver(
    private val manifestRepository: ManifestLoader,
    private val previewSource: TrackUrlSource,
    private val format: AdaptiveFormat?,
    private val logger: Logger2 = Logger2.default(),
) : StreamResolver {

    /**
     * Serves [PlaybackMechanism.TidalOverlay] and
     * [PlaybackMechanism.RekordboxTidalOverlay] candidates with a non-blank
     * handle, and [PlaybackMechanism.AppleMusicOverlay] candidates with a
     * numeric handle; only when a [format] is set.
     */
    override fun canResolve(candidate: PlaybackCandidate): Boolean {
        // A null format disables this resolver: every candidate is refused, so resolve reports
        // Unavailable without calling either source.
        if (format == null) return false
        return when (candidate.mechanism) {
            PlaybackMechanism.TidalOverlay,
            PlaybackMechanism.RekordboxTidalOverlay -> candidate.handle.isNotBlank()
            // Apple Music is only resolved when the overlay handle is numeric
            // (the catalog id).
            PlaybackMechanism.AppleMusicOverlay ->
                candidate.handle.isNotBlank() && candidate.handle.all { it.isDigit() }
            else -> false
        }
    }

    override suspend fun resolve(candidate: PlaybackCandidate): ResolveResult {
        if (!canResolve(candidate)) {
            return ResolveResult.Unavailable("Cannot resolve ${candidate.mechanism}")
        }
        return try {
            when (candidate.mechanism) {
                PlaybackMechanism.TidalOverlay,
                PlaybackMechanism.RekordboxTidalOverlay ->
                    resolveAdaptive(candidate.handle, requireNotNull(format))
                PlaybackMechanism.AppleMusicOverlay -> resolvePreview(candidate.handle)
                else -> ResolveResult.Unavailable("Cannot resolve ${candidate.mechanism}")
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged and turned
            // into Unavailable by the catch below.
            throw e
        } catch (e: Exception) {
            logger.errorWithThrowable(
                "NativeStreamResolver",
                "Failed to resolve native stream for ${candidate.mechanism}/${candidate.handle}: ${e.message}",
                e,
            )
            // The reason holds the exception class and message, e.g. "IOException: timeout".
            ResolveResult.Unavailable("${e::class.simpleName}: ${e.message}")
        }
    }

    private suspend fun resolveAdaptive(
        trackId: String,
        format: AdaptiveFormat,
    ): ResolveResult {
        // This when has no else branch, so a new AdaptiveFormat value will not compile until it is
        // mapped here.
        val manifestType = when (format) {
            AdaptiveFormat.Dash -> TidalManifestType.Dash
            AdaptiveFormat.Hls -> TidalManifestType.Hls
        }
        val manifest = manifestRepository.loadManifest(trackId, manifestType)
        // DRM info without a system is treated as no DRM. An unrecognised system makes
        // resolveAdaptive itself return Unavailable (the return leaves the inline let), not a
        // stream with null drm.
        val drm = manifest.drm?.takeIf { it.drmSystem != null }?.let { info ->
            buildDrm(info, manifest.accessToken)
                ?: return ResolveResult.Unavailable("Unsupported DRM system: ${info.drmSystem}")
        }
        return ResolveResult.Ready(
            StreamSource.Adaptive(
                manifestUrl = manifest.uri,
                format = format,
                drm = drm,
                isPreview = manifest.isPreview,
            ),
        )
    }

    /**
     * Maps [DrmInfo] onto [StreamDrm], or returns null for an unsupported DRM
     * system. Blank licence / certificate URLs fall back to Tidal's default
     * endpoints; the access token is sent as a bearer Authorization header.
     */
    private fun buildDrm(drm: DrmInfo, accessToken: String): StreamDrm? {
        // The match is exact and case-sensitive, and any other value yields null.
        val system = when (drm.drmSystem) {
            "WIDEVINE" -> DrmSystem.Widevine
            "FAIRPLAY" -> DrmSystem.FairPlay
            else -> return null
        }
        val licenseUrl = drm.licenseUrl?.takeIf { it.isNotBlank() }
            ?: when (system) {
                DrmSystem.Widevine -> "https://api.tidal.com/v2/widevine"
                DrmSystem.FairPlay -> "https://fp.fa.tidal.com/license"
            }

        val certificateUrl = drm.certificateUrl?.takeIf { it.isNotBlank() }
            ?: when (system) {
                // Widevine has no default certificate URL, so a null or blank one stays null.
                DrmSystem.Widevine -> null
                DrmSystem.FairPlay -> "https://fp.fa.tidal.com/certificate"
            }

        return StreamDrm(
            system = system,
            licenseUrl = licenseUrl,
            certificateUrl = certificateUrl,
            licenseHeaders = mapOf("Authorization" to "Bearer $accessToken"),
        )
    }

    private suspend fun resolvePreview(trackId: String): ResolveResult {
        // A missing preview becomes Unavailable but, unlike exceptions, it is not logged.
        val url = previewSource.fetchPreviewUrl(trackId)
            ?: return ResolveResult.Unavailable("No iTunes preview for track $trackId")
        // Apple Music results are always marked as previews.
        return ResolveResult.Ready(StreamSource.Progressive(url = url, isPreview = true))
    }
}
