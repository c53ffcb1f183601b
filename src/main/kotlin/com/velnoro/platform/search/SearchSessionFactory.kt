package com.velnoro.platform.search

import com.velnoro.djlibrary.domain.core.SourceType
import com.velnoro.p3.logging.Logger2
import com.velnoro.music.platform.SearchProvider
import com.velnoro.p3.platform.matchcache.MatchAttemptSubmitter
import com.velnoro.p3.platform.matchcache.MatchSubmitter
import com.velnoro.p3.platform.matchcache.MergeOrigin
import kotlinx.coroutines.CoroutineScope

/**
 * Creates configured [AutoEntangleSearch] sessions.
 */
class SearchSessionFactory(
    private val platforms: List<SearchProvider>,
    private val matchCache: MatchSubmitter,
    private val sourceRegistry: Logger2,
    private val scope: CoroutineScope,
    private val resultCache: MatchAttemptSubmitter,
) {
    /** Construct a search session with full merge reporting and an origin derived from the policy. */
    fun createDefaultSession(): AutoEntangleSearch =
        createSession(
            MergeReportingPolicy.FULL,
            countTypesInVerdict = true,
        )

    /**
     * Session for background capture: strong-only reporting with the capture origin.
     */
    fun createCaptureSession(): AutoEntangleSearch =
        createSession(
            MergeReportingPolicy.STRONG_ONLY,
            countTypesInVerdict = false,
            MergeOrigin.CAPTURE,
        )

    /**
     * Builds a session for the given merge reporting [policy].
     *
     * When [origin] is omitted the origin is derived from [policy]
     * (STRONG_ONLY → CAPTURE, FULL and NONE → AUTO).
     */
    fun createSession(
        policy: MergeReportingPolicy,
        countTypesInVerdict: Boolean,
        origin: MergeOrigin? = null,
    ): AutoEntangleSearch {
        // An explicit origin overrides the policy mapping. The default session passes none, so
        // FULL gives AUTO; the capture session passes CAPTURE, the same value STRONG_ONLY would
        // map to.
        val resolvedOrigin = origin ?: policy.toMergeOrigin()
        return AutoEntangleSearch(
            tracks = platforms,
            mergeRepository = matchCache,
            logger = sourceRegistry,
            scope = scope,
            mergeService = resultCache,
            reportingPolicy = policy,
            origin = resolvedOrigin,
        )
    }

    /** Map policy values to their MergeOrigin equivalents. */
    private fun MergeReportingPolicy.toMergeOrigin(): MergeOrigin = when (this) {
        // STRONG_ONLY is the only policy mapped to CAPTURE. The when has no else branch, so a new
        // policy value must be mapped here before this compiles.
        MergeReportingPolicy.STRONG_ONLY -> MergeOrigin.CAPTURE
        // NONE reports no merges but still gets the AUTO origin, the same as FULL.
        MergeReportingPolicy.FULL,
        MergeReportingPolicy.NONE,
        -> MergeOrigin.AUTO
    }

    /**
     * Resolves the source types offered by the same platform list that search uses.
     */
    suspend fun resolveSourceTypes(): Set<SourceType> = PlatformSearchOrchestrator(platforms, sourceRegistry).resolveSourceTypes()
}
