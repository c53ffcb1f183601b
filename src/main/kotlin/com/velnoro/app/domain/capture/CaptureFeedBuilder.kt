/*
 * Turns stored capture records (posts, parses, extractions, extraction states and match hints) and
 * per-extraction search states into the rows of a capture feed. buildRows indexes the records by
 * post id or extraction id and emits one row per post, or, for a post with several non-empty
 * extractions, a group parent followed by its slide rows. Each row comes from buildRow, which
 * merges extraction and local track fields, decodes candidate JSON and asks resolvePhase for a
 * progress phase. A last pass removes ready rows whose normalized source matches a pending row.
 * All time checks go through isFiveMinutesElapsed, which is false whenever nowMs is null.
 */
package com.velnoro.app.domain.capture
import com.velnoro.p3.domain.capture.CaptureProgressPhase
import com.velnoro.p3.domain.capture.ProgressiveCaptureRow

import com.velnoro.p3.api.capture.CapturePlatformSearchCandidate
import com.velnoro.p3.api.capture.CaptureRouting
import com.velnoro.p3.api.capture.ParseStatusRules
import com.velnoro.data.sync.JsonConfig
import com.velnoro.p3.data.room.entities.CaptureExtractionEntity
import com.velnoro.p3.data.room.entities.CaptureExtractionStateEntity
import com.velnoro.p3.data.room.entities.CaptureMatchHintEntity
import com.velnoro.p3.data.room.entities.CapturePostEntity
import com.velnoro.p3.data.room.entities.CapturePostParseEntity
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

object CaptureFeedBuilder {
    fun buildRows(
        posts: List<CapturePostEntity>,
        parses: List<CapturePostParseEntity>,
        extractions: List<CaptureExtractionEntity>,
        extractionStates: List<CaptureExtractionStateEntity>,
        matchHints: List<CaptureMatchHintEntity>,
        searchStates: Map<String, SearchState?>,
        nowMs: Long?,
    ): List<ProgressiveCaptureRow> {
        // Parses are keyed by post id, while extraction states and hints are keyed by extraction
        // id, since they are looked up with extraction.id. associateBy keeps the last entry for a
        // repeated key.
        val parseByPost = parses.associateBy { it.postId }
        // Stale extractions are removed before grouping, so they never produce a row or a slide.
        val extractionsByPost = extractions.filterNot { it.stale }.groupBy { it.postId }
        val extractionStateById = extractionStates.associateBy { it.id }
        val hintById = matchHints.associateBy { it.id }
        val rows = buildList {
            posts.forEach { post ->
                val parse = parseByPost[post.id]
                // This list still holds empty slides, so a post whose only extraction is an empty
                // slide gets it through singleOrNull. With two or more empty slides and nothing
                // else, the row gets null.
                val allExtractions = extractionsByPost[post.id].orEmpty()
                val postExtractions = allExtractions
                    .filterNot { CaptureTypes.isEmptySlide(it.kind) }
                when {
                    // No extraction state, hint or search state is passed here, even when an
                    // empty-slide extraction is attached, so the phase depends only on the parse,
                    // that extraction and the track payload.
                    postExtractions.isEmpty() -> add(
                        buildRow(post, parse, allExtractions.singleOrNull(), null, null, null, nowMs),
                    )
                    postExtractions.size == 1 -> {
                        val extraction = postExtractions.single()
                        add(buildRow(post, parse, extraction, extractionStateById[extraction.id], hintById[extraction.id], searchStates[extraction.id], nowMs))
                    }
                    else -> {
                        // Slides sort by slideIndex, with a null index last, and newest
                        // updatedAtMs first on ties. For example, indexes 2, null and 0 come out
                        // as 0, 2, null.
                        val slideRows = postExtractions
                            .sortedWith(
                                compareBy<CaptureExtractionEntity> { it.slideIndex ?: Int.MAX_VALUE }
                                    .then(compareByDescending { it.updatedAtMs }),
                            )
                            .map { extraction ->
                                buildRow(post, parse, extraction, extractionStateById[extraction.id], hintById[extraction.id], searchStates[extraction.id], nowMs)
                                    .copy(isGroupChild = true)
                            }
                        // The summary carries no title or artists and is the group parent, so it
                        // only groups its slide rows, which are added right after it.
                        val summary = buildRow(post, parse, null, null, null, null, nowMs).copy(
                            title = null,
                            artists = emptyList(),
                            isGroupParent = true,
                            childCount = slideRows.size,
                        )
                        add(summary)
                        addAll(slideRows)
                    }
                }
            }
        }
        return dropDuplicateRows(rows)
    }

    // Hides ready rows whose source also belongs to a row that is still pending.
    private fun dropDuplicateRows(rows: List<ProgressiveCaptureRow>): List<ProgressiveCaptureRow> {
        // These are the sources of rows still in progress, meaning not dismissed and not ready.
        // Rows whose source does not normalize are ignored.
        val parseRowSourceKeys = rows
            .asSequence()
            .filter { !it.isDismissed && !it.readyToSave }
            .mapNotNull { SourceIdentifier.normalizeSource(it.sourceUrl) }
            .toSet()
        if (parseRowSourceKeys.isEmpty()) return rows
        // Slide rows (group children) are always kept, even when their source matches a pending
        // row.
        return rows.filter { row ->
            val isDuplicateResolvedRow =
                !row.isGroupChild &&
                    row.readyToSave &&
                    SourceIdentifier.normalizeSource(row.sourceUrl)?.let(parseRowSourceKeys::contains) == true
            !isDuplicateResolvedRow
        }
    }

    /**
     * Checks run from the most advanced phase down, and the first match wins. The candidates given
     * by buildRow have already been filtered to confident ones.
     */
    fun resolvePhase(
        parse: CapturePostParseEntity?,
        extraction: CaptureExtractionEntity?,
        matchHint: CaptureMatchHintEntity?,
        candidates: List<CapturePlatformSearchCandidate>,
        searchState: SearchState?,
        hasTrackPayload: Boolean,
        nowMs: Long?,
    ): CaptureProgressPhase {
        // When the given list is empty and the search is Ready, the state's own candidates are
        // tested instead.
        val confidentFromState = if (searchState is SearchState.Ready && candidates.isEmpty()) {
            searchState.candidates
        } else {
            candidates
        }
        if (CandidateSelector.filterConfident(confidentFromState).isNotEmpty()) {
            return CaptureProgressPhase.P6
        }

        // Only the raw strings are tested, so any non-blank text counts as present, even an empty
        // JSON array, and gives P5.
        val candidatesEmpty = matchHint?.candidatesJson.isNullOrBlank()
        val searchedEmpty = matchHint?.searchedPlatformsJson.isNullOrBlank()
        if (!candidatesEmpty || !searchedEmpty) return CaptureProgressPhase.P5
        if (searchState is SearchState.Searching || searchState is SearchState.WaitingForPeer) return CaptureProgressPhase.P4
        if (searchState is SearchState.Ready) return CaptureProgressPhase.P5
        if (extraction != null) return CaptureProgressPhase.P3
        if (hasTrackPayload) return CaptureProgressPhase.P3
        if (parse != null) {
            // A finished parse younger than five minutes gives P2 if it has an author handle,
            // caption or preview image, and P1 otherwise. An unfinished parse, or a finished one
            // at least five minutes old, gives P2.
            return if (ParseStatusRules.isFinished(parse.parseStatus) &&
                !isFiveMinutesElapsed(parse.updatedAtMs, nowMs)
            ) {
                val hasAuthorSignal =
                    !parse.authorHandle.isNullOrBlank() ||
                        !parse.captionSnippet.isNullOrBlank() ||
                        !parse.previewImageKey.isNullOrBlank()
                if (hasAuthorSignal) CaptureProgressPhase.P2 else CaptureProgressPhase.P1
            } else {
                CaptureProgressPhase.P2
            }
        }
        // P0 is reached only with no confident candidates, no hint data, no search state that
        // counts, no extraction, no track payload and no parse.
        return CaptureProgressPhase.P0
    }

    private fun buildRow(
        post: CapturePostEntity,
        parse: CapturePostParseEntity?,
        extraction: CaptureExtractionEntity?,
        extractionState: CaptureExtractionStateEntity?,
        matchHint: CaptureMatchHintEntity?,
        searchState: SearchState?,
        nowMs: Long?,
    ): ProgressiveCaptureRow {
        val artists = parseStringList(extraction?.artistsJson)
        // The local track payload fills title, artists, album and isrc wherever the extraction
        // lacks them.
        val trackPayload = CaptureMapper.decodeTrackPayload(post.localTrackJson)
        val hintCandidates = parseCandidates(matchHint?.candidatesJson)
        // Candidates stored in the match hint take priority, and the Ready search state is used
        // only when the hint yields none.
        val rawCandidates = if (hintCandidates.isNotEmpty()) hintCandidates
        else (searchState as? SearchState.Ready)?.candidates.orEmpty()
        val candidates = if (TextCaptureHelper.isTextPayload(trackPayload) ||
            (extraction != null && TextCaptureHelper.isTextProvenance(extraction))
        ) {
            // The text used for rescoring falls back from the payload's canonical URL, to the
            // extraction's provenance value, to the extraction title, to the payload title. It is
            // null if none are present.
            val sourceUrl = TextCaptureHelper.getTextCanonicalUrl(trackPayload)
                ?: extraction?.let { TextCaptureHelper.getTextProvenanceValue(it) }
                ?: extraction?.title
                ?: trackPayload?.title
            TextCaptureHelper.withMatchScores(sourceUrl, rawCandidates)
        } else {
            rawCandidates
        }
        // This one filtered list is both shown on the row and passed to resolvePhase.
        val confident = CandidateSelector.filterConfident(candidates)
        val searched = parseStringList(matchHint?.searchedPlatformsJson)
        val phase = resolvePhase(parse, extraction, matchHint, confident, searchState, trackPayload != null, nowMs)
        // Without a parse, the wait times out only for a non-null intent that normalizes to FULL,
        // timed from submittedAtMs or else createdAtMs. With a parse, it times out once a finished
        // parse has been unchanged for five minutes.
        val parseTimedOut = when {
            parse == null -> {
                CaptureRouting.normalizeMode(post.parseIntent) == "FULL" &&
                    post.parseIntent != null &&
                    isFiveMinutesElapsed(post.submittedAtMs ?: post.createdAtMs, nowMs)
            }
            else -> ParseStatusRules.isFinished(parse.parseStatus) && isFiveMinutesElapsed(parse.updatedAtMs, nowMs)
        }
        // Extraction artists are used only when the decoded list is non-empty. slideCount falls
        // back to the parse's count when the extraction has none or is absent.
        return ProgressiveCaptureRow(
            postId = post.id,
            extractionId = extraction?.id,
            contentHashHex = extraction?.contentHashHex,
            provider = post.provider,
            sourceUrl = post.sourceUrl,
            rawText = post.rawText,
            createdAtMs = post.createdAtMs,
            userStatus = post.userStatus,
            parseStatus = parse?.parseStatus,
            parseErrorCode = parse?.parseErrorCode,
            parseIntent = post.parseIntent,
            authorHandle = parse?.authorHandle,
            captionSnippet = parse?.captionSnippet,
            previewImageKey = parse?.previewImageKey,
            extractionKind = extraction?.kind,
            title = extraction?.title ?: trackPayload?.title,
            artists = if (artists.isNotEmpty()) artists else trackPayload?.artists.orEmpty(),
            album = extraction?.album ?: trackPayload?.album,
            isrc = extraction?.isrc ?: trackPayload?.isrc,
            confidence = extraction?.confidence,
            extractionStateStatus = extractionState?.status,
            savedTrackSyncId = extractionState?.savedTrackSyncId,
            platformCandidates = confident,
            searchedPlatforms = searched,
            searchState = searchState,
            phase = phase,
            slideIndex = extraction?.slideIndex,
            slideCount = extraction?.slideCount ?: parse?.slideCount,
            parseWaitTimedOut = parseTimedOut,
        )
    }

    private fun parseCandidates(raw: String?): List<CapturePlatformSearchCandidate> {
        if (raw.isNullOrBlank()) return emptyList()
        // Malformed JSON yields an empty list instead of throwing, so a bad hint is treated the
        // same as no hint.
        return runCatching {
            JsonConfig.json.decodeFromString(ListSerializer(CapturePlatformSearchCandidate.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    private fun parseStringList(raw: String?): List<String> {
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching {
            JsonConfig.json.decodeFromString(ListSerializer(String.serializer()), raw)
        }.getOrDefault(emptyList())
    }

    /**
     * The boundary is inclusive. With startMs 1_000 and nowMs 301_000, the difference is 300_000,
     * which equals 5 * 60 * 1000, so the result is true. A nowMs earlier than startMs gives false.
     */
    fun isFiveMinutesElapsed(startMs: Long, nowMs: Long?): Boolean {
        if (nowMs == null) return false
        return nowMs - startMs >= 5 * 60 * 1000L
    }
}
