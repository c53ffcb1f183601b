/*
 * Converts saved filter JSON in an older shape into the current SavedUiFilterPayload JSON.
 * convertLegacyJson decodes the text and hands it to convertLegacyPayload. That method picks the
 * surface, either as stated or inferred from field keys, then builds candidate rows from the
 * legacy rows, field states and duplicates flag. Each candidate goes through key aliasing,
 * operator translation and value normalisation, and any row that cannot be expressed is dropped.
 * The legacy advanced tree is flattened separately into advancedRows, minus rows already in the
 * main list, and the object keeps only read-only state: the shared Json instance and the key sets.
 */
package com.velnoro.app.domain.filtering

import kotlinx.serialization.json.Json

internal object LegacyFilterMigrator {
    /**
     * Unknown legacy fields are skipped on decode. With explicitNulls off, null properties are
     * left out of the encoded output and absent nullable ones decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /**
     * Keys whose rows select items by id. Contains or NotContains with selected ids become IsAny
     * or IsNot, and under the multi-select operators only selectedIds survive while values are
     * cleared.
     */
    private val tagLikeKeys = setOf(
        CanonicalFilterFieldKey.Artist,
        CanonicalFilterFieldKey.Album,
        CanonicalFilterFieldKey.Tag,
        CanonicalFilterFieldKey.Playlist,
        CanonicalFilterFieldKey.SavedFilter,
    )

    /**
     * Keys whose IsAny, IsAll and IsNot rows take a list of text values rather than ids; IsNone is
     * not part of this group.
     */
    private val textListKeys = setOf(
        CanonicalFilterFieldKey.Genre,
        CanonicalFilterFieldKey.Comment,
        CanonicalFilterFieldKey.Label,
    )

    // Any of these keys in a legacy filter marks it as a Lists-surface filter.
    private val nonTextFieldKeys = setOf(
        CanonicalFilterFieldKey.Type.key,
        CanonicalFilterFieldKey.PendingState.key,
        CanonicalFilterFieldKey.LinkedTags.key,
        CanonicalFilterFieldKey.AvgBpm.key,
        CanonicalFilterFieldKey.AvgRating.key,
        CanonicalFilterFieldKey.AvgDuration.key,
        CanonicalFilterFieldKey.TrackCount.key,
        CanonicalFilterFieldKey.HasUnavailableTracks.key,
    )

    fun convertLegacyJson(raw: String?): String? {
        // A null input stays null, whereas unreadable or unconvertible input yields the empty
        // Tracks payload below.
        if (raw == null) return null
        // Payloads that fail to decode or convert fall back to an empty tracks filter.
        return runCatching {
            // Decoding and conversion run inside the catch; the two encodeToString calls run
            // outside it.
            json.decodeFromString<LegacySavedUiFilterPayload>(raw)
        }.mapCatching { legacy ->
            convertLegacyPayload(legacy)
        }.getOrNull()?.let { payload ->
            json.encodeToString(SavedUiFilterPayload.serializer(), payload)
        } ?: json.encodeToString(
            SavedUiFilterPayload.serializer(),
            SavedUiFilterPayload(surface = FilterSurface.Tracks, rows = emptyList()),
        )
    }

    private fun convertLegacyPayload(legacy: LegacySavedUiFilterPayload): SavedUiFilterPayload {
        // An unrecognised surface string parses to null and so also falls back to inference; for
        // example "LISTS" parses via lowercase, while "grid" is inferred.
        val surface = legacy.surface?.let(::parseSurface) ?: inferSurface(legacy)
        val rows = buildList {
            // Rows the specs cannot express are dropped before deduplication, and the conjunction
            // fix-up runs last. The surviving first row therefore has no conjunction and later
            // rows default to "And"; if the first legacy row is dropped, the second one loses its
            // conjunction.
            addAll(buildParsedRows(legacy))
        }.mapNotNull { row ->
            row.toFilterRow(surface = surface)
        }.distinctRows().mapIndexed { index, row ->
            if (index == 0) row.copy(conjunction = null) else row.copy(conjunction = row.conjunction ?: "And")
        }
        // Advanced rows come only from the tree and skip any row whose signature already appears
        // in the main rows.
        val advancedRows = legacy.advancedTree
            ?.let { treeToRows(it, surface = surface) }
            .orEmpty()
            .excludeDuplicateRows(rows)
        return SavedUiFilterPayload(
            surface = surface,
            rows = rows,
            advancedRows = advancedRows,
            iconKey = legacy.iconKey,
        )
    }

    /**
     * Candidates come in a fixed order: graph rows, then field-state rows, then an optional
     * duplicates row. That order decides which copy survives deduplication and which row ends up
     * first.
     */
    private fun buildParsedRows(legacy: LegacySavedUiFilterPayload): List<LegacyCandidateRow> {
        val graphRows = buildList {
            // Each newer property falls back to its legacy counterpart only when empty: fieldKey
            // then columnKey, values then a single rawValue, selectedIds then selectedTagIds.
            addAll(
                legacy.rows.map { row ->
                    LegacyCandidateRow(
                        conjunction = row.conjunction,
                        fieldKey = row.fieldKey ?: row.columnKey,
                        operator = row.operator,
                        values = row.values.ifEmpty { listOfNotNull(row.rawValue) },
                        selectedIds = row.selectedIds.ifEmpty { row.selectedTagIds },
                    )
                },
            )
        }
        val tagsRows = buildList {
            // Field-state rows join with "And"; only when there are no graph rows does the first
            // of them start with no conjunction.
            legacy.fieldStates.forEachIndexed { index, state ->
                add(
                    LegacyCandidateRow(
                        conjunction = if (graphRows.isEmpty() && index == 0) null else "And",
                        fieldKey = state.fieldKey,
                        operator = state.operator,
                        values = state.values,
                        selectedIds = state.selectedTagIds,
                    ),
                )
            }
        }
        val duplicateRows = buildList {
            // The duplicates flag becomes a row keyed "hasDuplicates" with operator "has", which
            // resolveOperator maps to Yes. It is kept only if the chosen surface has a spec for
            // that key.
            if (legacy.showDuplicatesOnly) {
                add(
                    LegacyCandidateRow(
                        conjunction = "And",
                        fieldKey = "hasDuplicates",
                        operator = "has",
                        values = emptyList(),
                        selectedIds = emptyList(),
                    ),
                )
            }
        }
        return graphRows + tagsRows + duplicateRows
    }

    /**
     * Collects every key from rows, field states, the duplicates flag and the whole advanced tree,
     * then picks Lists if any of them aliases to a key in nonTextFieldKeys. For example, a field
     * state keyed "tagTrackCount" canonicalizes to TrackCount and yields Lists, while "genres"
     * alone yields Tracks.
     */
    private fun inferSurface(legacy: LegacySavedUiFilterPayload): FilterSurface {
        val allKeys = buildList {
            addAll(legacy.rows.map { it.fieldKey ?: it.columnKey })
            addAll(legacy.fieldStates.map { it.fieldKey })
            if (legacy.showDuplicatesOnly) add("hasDuplicates")
            collectTreeFieldKeys(legacy.advancedTree, this)
        }
        return if (allKeys.any { key -> canonicalFieldKey(key) in nonTextFieldKeys }) {
            FilterSurface.Lists
        } else {
            FilterSurface.Tracks
        }
    }

    private fun parseSurface(value: String): FilterSurface? {
        // Matching is case-insensitive; any other text gives null so the caller infers the
        // surface.
        return when (value.lowercase()) {
            "tracks" -> FilterSurface.Tracks
            "lists" -> FilterSurface.Lists
            else -> null
        }
    }

    /**
     * Walks the tree depth-first and appends each node's key, nulls included; a null never matches
     * nonTextFieldKeys.
     */
    private fun collectTreeFieldKeys(
        node: LegacySavedFilterTreeNodePayload?,
        keys: MutableList<String?>,
    ) {
        if (node == null) return
        keys += node.fieldKey
        node.children.forEach { child -> collectTreeFieldKeys(child, keys) }
    }

    /**
     * Each failed lookup returns null so the caller drops the row. That covers an unknown key, no
     * spec on this surface, an untranslatable operator, and an operator the spec does not support.
     */
    private fun LegacyCandidateRow.toFilterRow(surface: FilterSurface): FilterRowPayload? {
        val canonicalFieldKey = canonicalFieldKey(fieldKey) ?: return null
        val canonicalKey = CanonicalFilterFieldKey.fromKey(canonicalFieldKey) ?: return null
        val spec = CanonicalFilterSpecs.findSpec(surface, canonicalKey) ?: return null
        val resolvedOperator = resolveOperator(
            canonicalKey = canonicalKey,
            rawOperator = operator,
            values = values,
            selectedIds = selectedIds,
        ) ?: return null
        if (!spec.supports(resolvedOperator.operator)) return null

        // Relative-date overrides beat legacy values, and valueless or id-based multi-select
        // operators take no values. Every other case keeps the non-blank values, so text-list keys
        // keep theirs in values here.
        val normalizedValues = when {
            resolvedOperator.overrideValues != null -> resolvedOperator.overrideValues
            resolvedOperator.operator.isValueless -> emptyList()
            supportsMultiSelect(canonicalKey, resolvedOperator.operator) -> emptyList()
            supportsTextList(canonicalKey, resolvedOperator.operator) -> values.filter { it.isNotBlank() }
            else -> values.filter { it.isNotBlank() }
        }
        // Ids survive only for tag-like multi-select rows; blank ids are removed.
        val normalizedSelectedIds = when {
            supportsMultiSelect(canonicalKey, resolvedOperator.operator) -> selectedIds.filter { it.isNotBlank() }
            else -> emptyList()
        }
        // A row that needs input but has no non-blank values or ids left is dropped; for example,
        // Equals with values [" "] disappears.
        if (!resolvedOperator.operator.isValueless && normalizedValues.isEmpty() && normalizedSelectedIds.isEmpty()) {
            return null
        }
        // A missing conjunction stays null here and is filled in by convertLegacyPayload after
        // deduplication.
        return FilterRowPayload(
            conjunction = conjunction?.let(::normalizeConjunction),
            fieldKey = canonicalFieldKey,
            operator = resolvedOperator.operator.name,
            values = normalizedValues,
            selectedIds = normalizedSelectedIds,
        )
    }

    /**
     * Translates a legacy operator name, sometimes per field: Equals on Key becomes Matches, on
     * ReleaseDate becomes On, and otherwise stays Equals. Names not listed fall back to a
     * case-sensitive match on a CanonicalFilterOperator entry name, and no match returns null so
     * the row is dropped.
     */
    private fun resolveOperator(
        canonicalKey: CanonicalFilterFieldKey,
        rawOperator: String,
        values: List<String>,
        selectedIds: List<String>,
    ): OperatorMapping? {
        return when (rawOperator) {
            "IncludeAll" -> OperatorMapping(CanonicalFilterOperator.IsAll)
            "Equals" -> when (canonicalKey) {
                CanonicalFilterFieldKey.Source, CanonicalFilterFieldKey.Color -> OperatorMapping(CanonicalFilterOperator.IsAny)
                CanonicalFilterFieldKey.Type -> OperatorMapping(CanonicalFilterOperator.Is)
                CanonicalFilterFieldKey.Key -> OperatorMapping(CanonicalFilterOperator.Matches)
                CanonicalFilterFieldKey.ReleaseDate, CanonicalFilterFieldKey.AddedOn -> OperatorMapping(CanonicalFilterOperator.On)
                else -> OperatorMapping(CanonicalFilterOperator.Equals)
            }
            "NotEquals" -> when (canonicalKey) {
                CanonicalFilterFieldKey.Source, CanonicalFilterFieldKey.Color, CanonicalFilterFieldKey.Type -> OperatorMapping(CanonicalFilterOperator.IsNot)
                CanonicalFilterFieldKey.Key -> OperatorMapping(CanonicalFilterOperator.IsNot)
                CanonicalFilterFieldKey.ReleaseDate, CanonicalFilterFieldKey.AddedOn -> OperatorMapping(CanonicalFilterOperator.NotOn)
                else -> OperatorMapping(CanonicalFilterOperator.NotEquals)
            }
            "IsNotNull" -> OperatorMapping(CanonicalFilterOperator.IsNotEmpty)
            "has" -> OperatorMapping(CanonicalFilterOperator.Yes)
            "hasNot" -> OperatorMapping(CanonicalFilterOperator.No)
            "IsNull" -> OperatorMapping(CanonicalFilterOperator.IsEmpty)
            "LessThan" -> when (canonicalKey) {
                CanonicalFilterFieldKey.ReleaseDate, CanonicalFilterFieldKey.AddedOn -> OperatorMapping(CanonicalFilterOperator.Before)
                else -> OperatorMapping(CanonicalFilterOperator.LessThan)
            }
            "LessOrEqual" -> when (canonicalKey) {
                CanonicalFilterFieldKey.ReleaseDate, CanonicalFilterFieldKey.AddedOn -> OperatorMapping(CanonicalFilterOperator.OnOrBefore)
                else -> OperatorMapping(CanonicalFilterOperator.LessOrEqual)
            }
            "GreaterThan" -> when (canonicalKey) {
                CanonicalFilterFieldKey.ReleaseDate, CanonicalFilterFieldKey.AddedOn -> OperatorMapping(CanonicalFilterOperator.After)
                else -> OperatorMapping(CanonicalFilterOperator.GreaterThan)
            }
            "GreaterOrEqual" -> when (canonicalKey) {
                CanonicalFilterFieldKey.ReleaseDate, CanonicalFilterFieldKey.AddedOn -> OperatorMapping(CanonicalFilterOperator.OnOrAfter)
                else -> OperatorMapping(CanonicalFilterOperator.GreaterOrEqual)
            }
            "LastMonth" -> relativeWithinOperator(1, RelativeDateUnit.Month)
            "Last7Days" -> relativeWithinOperator(7, RelativeDateUnit.Day)
            "LastYear" -> relativeWithinOperator(1, RelativeDateUnit.Year)
            "Last2Years" -> relativeWithinOperator(2, RelativeDateUnit.Year)
            "Last3Months" -> relativeWithinOperator(3, RelativeDateUnit.Month)
            "Last5Years" -> relativeWithinOperator(5, RelativeDateUnit.Year)
            "Last6Months" -> relativeWithinOperator(6, RelativeDateUnit.Month)
            "Contains" -> if (selectedIds.isNotEmpty() && canonicalKey in tagLikeKeys) {
                // Contains counts as a tag selection only when ids were chosen on a tag-like key.
                // With ids on any other key, or with no ids, it stays a text Contains.
                OperatorMapping(CanonicalFilterOperator.IsAny)
            } else {
                OperatorMapping(CanonicalFilterOperator.Contains)
            }
            "NotContains" -> if (selectedIds.isNotEmpty() && canonicalKey in tagLikeKeys) {
                OperatorMapping(CanonicalFilterOperator.IsNot)
            } else {
                OperatorMapping(CanonicalFilterOperator.DoesNotContain)
            }
            else -> CanonicalFilterOperator.entries.firstOrNull { it.name == rawOperator }
                ?.let(::OperatorMapping)
        }
    }

    /**
     * Bakes the legacy preset into Within's values; for example "Last3Months" gives ["3",
     * "Month"], replacing whatever values the legacy row held.
     */
    private fun relativeWithinOperator(amount: Int, unit: RelativeDateUnit): OperatorMapping {
        return OperatorMapping(
            operator = CanonicalFilterOperator.Within,
            overrideValues = listOf(amount.toString(), unit.name),
        )
    }

    private fun supportsMultiSelect(
        canonicalKey: CanonicalFilterFieldKey,
        operator: CanonicalFilterOperator,
    ): Boolean {
        // Only tag-like keys under IsAny, IsAll, IsNot or IsNone qualify, and the operator set is
        // rebuilt on every call.
        return operator in setOf(
            CanonicalFilterOperator.IsAny,
            CanonicalFilterOperator.IsAll,
            CanonicalFilterOperator.IsNot,
            CanonicalFilterOperator.IsNone,
        ) && canonicalKey in tagLikeKeys
    }

    private fun supportsTextList(
        canonicalKey: CanonicalFilterFieldKey,
        operator: CanonicalFilterOperator,
    ): Boolean {
        return operator in setOf(
            CanonicalFilterOperator.IsAny,
            CanonicalFilterOperator.IsAll,
            CanonicalFilterOperator.IsNot,
        ) && canonicalKey in textListKeys
    }

    private fun canonicalFieldKey(raw: String?): String? {
        // Maps legacy field names to current keys, with both "sourceType" and "platform" going to
        // Source. Any other name passes through unchanged and null stays null, so fromKey later
        // decides whether the key is valid.
        return when (raw) {
            "sourceType" -> CanonicalFilterFieldKey.Source.key
            "platform" -> CanonicalFilterFieldKey.Source.key
            "tags" -> CanonicalFilterFieldKey.Tag.key
            "playlists" -> CanonicalFilterFieldKey.Playlist.key
            "genres" -> CanonicalFilterFieldKey.Genre.key
            "addedAt" -> CanonicalFilterFieldKey.AddedOn.key
            "comments" -> CanonicalFilterFieldKey.Comment.key
            "tagTrackCount" -> CanonicalFilterFieldKey.TrackCount.key
            "unavailableTracks" -> CanonicalFilterFieldKey.HasUnavailableTracks.key
            "starRating" -> CanonicalFilterFieldKey.Rating.key
            else -> raw
        }
    }

    private fun normalizeConjunction(raw: String): String {
        // Matching is case-insensitive, and any unrecognised word becomes "And" rather than
        // dropping the row.
        return when (raw.lowercase()) {
            "and" -> "And"
            "or" -> "Or"
            "not" -> "Not"
            else -> "And"
        }
    }

    /**
     * Keeps the first row for each signature in original order. Conjunction is not part of the
     * signature, so rows differing only in conjunction count as duplicates.
     */
    private fun List<FilterRowPayload>.distinctRows(): List<FilterRowPayload> {
        val seen = linkedSetOf<String>()
        return filter { row -> seen.add(rowSignature(row)) }
    }

    private fun List<FilterRowPayload>.excludeDuplicateRows(primary: List<FilterRowPayload>): List<FilterRowPayload> {
        val seen = linkedSetOf<String>()
        // Seeding with the primary signatures removes rows already in the main list, and the same
        // set also removes repeats within this list.
        primary.forEach { row -> seen += rowSignature(row) }
        return filter { row -> seen.add(rowSignature(row)) }
    }

    /**
     * Lists render through toString; for example key k with operator Equals and values ["120"]
     * gives "k|Equals|[120]|[]".
     */
    private fun rowSignature(row: FilterRowPayload): String =
        "${row.fieldKey}|${row.operator}|${row.values}|${row.selectedIds}"

    /**
     * Flattens only the root's direct children, and a child with its own children is skipped
     * whole. Every resulting row carries the root's conjunction, the first one included.
     */
    private fun treeToRows(
        node: LegacySavedFilterTreeNodePayload,
        surface: FilterSurface,
    ): List<FilterRowPayload> {
        val conjunction = normalizeTreeConjunction(node.conjunction)
        return node.children.mapNotNull { child ->
            if (child.children.isNotEmpty()) return@mapNotNull null
            val canonicalFieldKey = canonicalFieldKey(child.fieldKey) ?: return@mapNotNull null
            val canonicalKey = CanonicalFilterFieldKey.fromKey(canonicalFieldKey) ?: return@mapNotNull null
            val spec = CanonicalFilterSpecs.findSpec(surface, canonicalKey) ?: return@mapNotNull null
            // Unlike candidate rows, tree nodes may lack an operator, and such a node is dropped.
            val operator = child.operator ?: return@mapNotNull null
            val resolvedOperator = resolveOperator(
                canonicalKey = canonicalKey,
                rawOperator = operator,
                values = child.values,
                selectedIds = child.selectedTagIds,
            ) ?: return@mapNotNull null
            if (!spec.supports(resolvedOperator.operator)) return@mapNotNull null
            val normalizedValues = when {
                resolvedOperator.overrideValues != null -> resolvedOperator.overrideValues
                resolvedOperator.operator.isValueless -> emptyList()
                supportsMultiSelect(canonicalKey, resolvedOperator.operator) -> emptyList()
                // For text-list keys the tree's values move into selectedIds and values are
                // cleared; for example a text-list key under IsAny with values ["House", " "] ends
                // up with selectedIds ["House"].
                supportsTextList(canonicalKey, resolvedOperator.operator) -> emptyList()
                else -> child.values.filter { it.isNotBlank() }
            }
            val normalizedSelectedIds = when {
                supportsMultiSelect(canonicalKey, resolvedOperator.operator) -> child.selectedTagIds.filter { it.isNotBlank() }
                supportsTextList(canonicalKey, resolvedOperator.operator) -> child.values.filter { it.isNotBlank() }
                else -> emptyList()
            }
            if (!resolvedOperator.operator.isValueless && normalizedValues.isEmpty() && normalizedSelectedIds.isEmpty()) {
                return@mapNotNull null
            }
            FilterRowPayload(
                conjunction = conjunction,
                fieldKey = canonicalFieldKey,
                operator = resolvedOperator.operator.name,
                values = normalizedValues,
                selectedIds = normalizedSelectedIds,
            )
        }
    }

    /**
     * Uses the same mapping as normalizeConjunction but also accepts null, which becomes "And".
     */
    private fun normalizeTreeConjunction(raw: String?): String {
        return when (raw?.lowercase()) {
            "and" -> "And"
            "or" -> "Or"
            "not" -> "Not"
            else -> "And"
        }
    }
}
