package com.velnoro.p3.data.capture

import com.velnoro.p3.data.room.entities.CaptureExtractionEntity
import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity
import com.velnoro.p3.data.room.entities.CaptureMatchHintEntity
import com.velnoro.p3.data.room.entities.CapturePostParseEntity
import com.velnoro.p3.data.room.daos.CaptureExtractionDao
import com.velnoro.p3.data.room.daos.CaptureExtractionStateDao
import com.velnoro.p3.data.room.daos.CaptureMatchHintDao
import com.velnoro.p3.data.room.daos.CapturePostDao
import com.velnoro.p3.data.room.daos.CapturePostParseDao
import com.velnoro.p3.data.room.daos.TrackCaptureProvenanceRow
import com.velnoro.app.domain.capture.CaptureFeedBuilder
import com.velnoro.p3.domain.capture.ProgressiveCaptureRow
import com.velnoro.app.domain.capture.CapturePostStore
import com.velnoro.app.domain.capture.SearchState
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/**
 * Room-backed implementation of [CapturePostStore].
 *
 * Capture rows are derived from several source tables, so this store combines the
 * Room DAO flows with the search states and a [ticker]. The ticker re-emits the
 * current time so that rows depending on it are rebuilt even when no source table
 * changes.
 */
class CaptureStore(
    private val postDao: CapturePostDao,
    private val parseDao: CapturePostParseDao,
    private val extractionDao: CaptureExtractionDao,
    private val stateDao: CaptureExtractionStateDao,
    private val hintDao: CaptureMatchHintDao,
    private val searchStatesProvider: () -> StateFlow<Map<String, SearchState>>?
) : CapturePostStore {

    /**
     * This is the fallback used when the provider returns null. Nothing in this class writes to
     * it, so rows then see an empty search-state map.
     */
    private val searchStates = MutableStateFlow<Map<String, SearchState>>(emptyMap())

    /**
     * Emits a new epoch-millis value every 5 seconds indefinitely.
     */
    private val ticker: Flow<Long> = flow {
        // The loop ends only when the collector is cancelled, since delay is cancellable. The flow
        // is cold, so each collection runs its own loop.
        while (true) {
            val nowMs = Clock.System.now().toEpochMilliseconds()
            // Emit before the first delay because combine waits for every source to emit once.
            // Otherwise rows would not appear for 5 seconds.
            emit(nowMs)
            delay(5_000)
        }
    }

    override fun observePendingCount(): Flow<Int> = postDao.observeTotalCount()

    override fun observeFailedCount(): Flow<Int> =
        parseDao.observeAll().map { parses -> parses.count { it.parseStatus == "failed" } }

    /**
     * Combined flow of capture rows for the given scope.
     *
     * When [searchStatesProvider] supplies no flow, an empty search-state map is used.
     */
    override fun observeParseRows(eventId: String?): Flow<List<ProgressiveCaptureRow>> {
        val postsFlow = postDao.observeForCapturedScope(eventId)
        // The five table flows are grouped into TableFacts to keep the call within combine's
        // five-flow typed overloads. The provider is read once per call, not on every emission.
        val tableFacts = combine(
            parseDao.observeAll(),
            extractionDao.observeAll(),
            stateDao.observeAll(),
            hintDao.observeAll(),
            searchStatesProvider() ?: searchStates
        ) { parses, extractions, states, hints, searches ->
            TableFacts(parses, extractions, states, hints, searches)
        }
        val tickerFlow = ticker

        // Rows rebuild when posts, any table fact or the tick changes. nowMs is the last tick, so
        // it can trail the real time by up to 5 seconds.
        return combine(postsFlow, tableFacts, tickerFlow) { posts, facts, nowMs ->
            CaptureFeedBuilder.buildRows(
                posts = posts,
                parses = facts.parses,
                extractions = facts.extractions,
                extractionStates = facts.states,
                matchHints = facts.hints,
                searchStates = facts.searchStates,
                nowMs = nowMs
            )
        }
    }

    override fun observeProvenance(): Flow<List<TrackCaptureProvenanceRow>> =
        stateDao.observeResolvedCaptureProvenance()

    override suspend fun countParsesForPost(postId: String?): Int =
        postDao.countActive(postId)

    // ── Internal types ────────────────────────────────────────────────────────

    private data class TableFacts(
        val parses: List<CapturePostParseEntity>,
        val extractions: List<CaptureExtractionEntity>,
        val states: List<CaptureExtractionStateEntity>,
        val hints: List<CaptureMatchHintEntity>,
        val searchStates: Map<String, SearchState>,
    )
}
