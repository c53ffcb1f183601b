package com.velnoro.importer.platform.spotifycsv

/**
 * Result of running [SpotifyCsvParser] over the rows of a CSV export.
 *
 * `Success` wraps the parsed plan. `HeaderError` is returned when the
 * header row cannot be resolved, when every data row is too short for the
 * header, or when the CSV contains an unterminated quote. Header errors
 * carry no plan.
 */
sealed interface SpotifyCsvParseResult {
    /** Successfully parsed plan. */
    data class Success(val plan: SpotifyCsvImportPlan) : SpotifyCsvParseResult

    /** Header validation failed; no plan was constructed. */
    data class HeaderError(val error: SpotifyCsvHeaderError) : SpotifyCsvParseResult
}
