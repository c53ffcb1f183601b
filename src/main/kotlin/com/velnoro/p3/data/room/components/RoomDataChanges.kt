/*
 * Turns Room invalidation events for the tables listed in TOPIC_TABLES into per-topic version
 * counters. A collector launched in the given scope receives each set of changed tables and maps
 * it to topics. It then replaces an immutable counter snapshot held in a StateFlow. Readers either
 * read that snapshot directly or map it to a summed version for the topic set they ask about. The
 * tracker's first emission only marks observation as started and does not count as a change.
 * Bursts of changes are logged in coalesced summaries when isConfigured() is true.
 */
package com.velnoro.p3.data.room.components

import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.djlibrary.domain.core.DataTopic
import com.velnoro.djlibrary.domain.core.TopicObserver
import com.velnoro.app.platform.features.isConfigured
import com.velnoro.p3.util.Logger
import com.velnoro.debounce.debounce
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Room -> [TopicObserver] bridge: an invalidation-tracker flow over every
 * table in [TOPIC_TABLES], turned into per-[DataTopic] version counters.
 */
class RoomDataChanges(database: AppDatabase, scope: CoroutineScope) : TopicObserver {

	/**
	 * Each update swaps in a new TopicVersions instance rather than mutating the array, so readers
	 * always see a whole snapshot and the StateFlow emits on every advance.
	 */
	private val versions = MutableStateFlow(TopicVersions.initial)

	/** Completed by the tracker collector on its first (initial-state) emission. */
	private val observing = CompletableDeferred<Unit>()

	init {
		val tracker = database.invalidationTracker.createFlow(
			*TOPIC_TABLES.keys.toTypedArray(),
			emitInitialState = true,
		)
		// The collector runs for the lifetime of scope; burstLog lives only inside it, so its
		// mutable state is touched by this one collector.
		scope.launch {
			val burstLog = ChangeBurstLog()
			tracker.collect { tables ->
				if (observing.complete(Unit)) return@collect // The first emission is the initial state, not a write.
				// Tables with no mapping contribute nothing. The set removes duplicates, so a
				// topic advances once per emission: if "tracks" and "artists" both change, Tracks
				// goes up by 1, not 2.
				val topics = tables.flatMapTo(LinkedHashSet()) { TOPIC_TABLES[it].orEmpty() }
				if (topics.isEmpty()) return@collect
				versions.update { it.advance(topics) }
				if (isConfigured()) burstLog.record(tables, topics)
			}
		}
	}

	/** Suspends until the tracker flow has delivered its first emission. */
	internal suspend fun awaitObserving() {
		observing.await()
	}

	/** Debounced form of [observeEach]. */
	override fun observe(topics: Set<DataTopic>): Flow<Long> =
		observeEach(topics).debounce(50L, 5000L, TopicObserver.TIMEOUT)

	/**
	 * Emits the sum of the requested counters. With Tracks=3 and Lists=2, {Tracks, Lists} yields
	 * 5; a later Folders change still yields 5, which distinctUntilChanged drops.
	 */
	override fun observeEach(topics: Set<DataTopic>): Flow<Long> = versions.map { it.of(topics) }.distinctUntilChanged()
	override fun version(topics: Set<DataTopic>): Long = versions.value.of(topics)

	/** Per-[DataTopic] change counters, indexed by ordinal. */
	private class TopicVersions(private val counts: LongArray) {
		// An empty topic set sums to 0; since counters only increase, the sum for a fixed set
		// never decreases.
		fun of(topics: Set<DataTopic>): Long = topics.sumOf { versions -> counts[versions.ordinal] }

		fun advance(topics: Set<DataTopic>): TopicVersions {
			// Copying keeps earlier snapshots, possibly held by readers, unchanged.
			val counts = counts.copyOf()
			topics.forEach { topic -> counts[topic.ordinal]++ }
			return TopicVersions(counts)
		}

		companion object {
			/**
			 * One zeroed slot per topic in DataTopic.all(); ordinals index into it.
			 */
			val initial: TopicVersions = TopicVersions(LongArray(DataTopic.all().size))
		}
	}

	/** Coalesces bursts of table changes into one summary per [SUMMARY_INTERVAL]. */
	private class ChangeBurstLog {
		private var lastLogged: TimeMark? = null
		private var pendingChanges = 0
		private val pendingTables = mutableSetOf<String>()
		private val pendingTopics = mutableSetOf<DataTopic>()

		fun record(tables: Set<String>, topics: Set<DataTopic>) {
			pendingChanges++
			pendingTables += tables
			pendingTopics += topics
			// The first call always logs because lastLogged is null. Within five seconds of a
			// summary, calls only accumulate. Pending changes are flushed by the next record after
			// the interval, since no timer fires on its own.
			if (lastLogged != null && lastLogged!!.elapsedNow() < SUMMARY_INTERVAL) return
			val changes = pendingChanges
			val summaryTables = pendingTables.sorted()
			val summaryTopics = pendingTopics.sorted()
			Logger.info { "changed count=$changes tables=$summaryTables topics=$summaryTopics" }
			lastLogged = TimeSource.Monotonic.markNow()
			pendingChanges = 0
			pendingTables.clear()
			pendingTopics.clear()
		}
	}

	companion object {
		private const val TAG = "RoomDataChanges"
		private val SUMMARY_INTERVAL = 5.seconds

		val TOPIC_TABLES: Map<String, Set<DataTopic>> = buildMap {
			fun map(topic: DataTopic, vararg tables: String) {
				// Unions the topic into any set already stored, so a table listed under several
				// topics maps to all of them.
				tables.forEach { table -> this[table] = getOrElse(table) { emptySet() } + topic }
			}

			with(DataTopic.Tracks) {
				map(this, "tracks", "source_tracks", "artists", "track_artists", "albums", "track_albums", "album_sources", "genres", "track_genres", "track_colors", "images", "entity_aliases")
			}
			with(DataTopic.ListMembership) { map(this, "source_track_tags") }
			with(DataTopic.ListOrder) { map(this, "source_track_playlist_positions") }
			with(DataTopic.Lists) { map(this, "tags", "tag_usage_stats", "link_groups", "source_default_tags") }
			with(DataTopic.Folders) { map(this, "library_folders") }
			with(DataTopic.Sources) { map(this, "source_instances") }
			with(DataTopic.Annotations) { map(this, "entity_metadata", "visibility_overrides") }
			with(DataTopic.MergeSuggestions) { map(this, "merge_suggestions", "album_merge_suggestions") }
		}

		/** Tables whose changes are not mapped to any [DataTopic]. */
		val UNOBSERVED_TABLES: Set<String> = setOf(
			"user_preferences",
			"saved_filters",
			"snapshots",
			"sync_sessions",
			"sync_outbox",
			"sync_meta",
			"sync_digest",
			"sync_inbox",
			"sync_dead_letter",
			"sync_rebaseline_local_edits",
			"collection_dirty",
			"collection_dirty_suppress",
			"last_non_tangle_added_at_suppress",
			"capture_posts",
			"capture_post_parses",
			"capture_extractions",
			"capture_extraction_states",
			"capture_match_hints",
			"observation_delivery_receipts",
			"observation_client_state",
			"pending_track_matches",
			"combine_match_jobs",
			"track_split_pairs",
			"live_sync_journal",
		)
	}
}
