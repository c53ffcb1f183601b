/*
 * Builds SQL text fragments that filter tracks by their effective visibility. The core expression
 * judges one source row by its source_type, source_id and id_at_source columns. The other
 * functions wrap it for each TrackVisibilityScope, returning null for IncludeHidden so that no
 * condition is added. Aliases and column names are spliced into the SQL exactly as given.
 */
package com.velnoro.p3.data.room

import com.velnoro.djlibrary.domain.core.TrackVisibilityScope

object TrackVisibilitySql {
    /**
     * A row is hidden when it has a ForceHidden override, or when it has no ForceShown override
     * and its sync_hidden metadata equals 'true'. ForceHidden wins even if ForceShown also exists.
     * ForceShown only cancels sync_hidden: with ForceShown and sync_hidden 'true', the row counts
     * as visible.
     */
    fun sourceInstanceEffectivelyHidden(alias: String): String = """
        (
            EXISTS (
                SELECT 1 FROM visibility_overrides vo
                WHERE vo.entity_kind = 'Track'
                  AND vo.source_type = $alias.source_type
                  AND vo.source_id = $alias.source_id
                  AND vo.entity_id_at_source = $alias.id_at_source
                  AND vo.user_override = 'ForceHidden'
            )
            OR (
                NOT EXISTS (
                    SELECT 1 FROM visibility_overrides vo
                    WHERE vo.entity_kind = 'Track'
                      AND vo.source_type = $alias.source_type
                      AND vo.source_id = $alias.source_id
                      AND vo.entity_id_at_source = $alias.id_at_source
                      AND vo.user_override = 'ForceShown'
                )
                AND EXISTS (
                    SELECT 1 FROM entity_metadata em
                    WHERE em.entity_type = 'Track'
                      AND em.entity_id = $alias.id_at_source
                      AND em.source = $alias.source_type
                      AND em.source_id = $alias.source_id
                      AND em.meta_key = 'sync_hidden'
                      AND em.meta_value = 'true'
                )
            )
        )
    """.trimIndent()

    fun sourceInstanceMatchesVisibilityScope(
        alias: String,
        scope: TrackVisibilityScope,
    ): String? {
        val hidden = sourceInstanceEffectivelyHidden(alias)
        return when (scope) {
            TrackVisibilityScope.IncludeHidden -> null
            TrackVisibilityScope.VisibleOnly -> "NOT $hidden"
            TrackVisibilityScope.HiddenOnly -> hidden
        }
    }

    /**
     * Looks up exactly one source_tracks row, the one whose id equals sourceTrackIdColumn, under
     * its own alias so it can sit inside an outer query.
     */
    fun sourceTrackVisibilityPredicate(
        sourceTrackIdColumn: String,
        scope: TrackVisibilityScope,
        sourceTrackAlias: String = "st_vis",
    ): String? {
        if (scope == TrackVisibilityScope.IncludeHidden) return null

        val hidden = sourceInstanceEffectivelyHidden(sourceTrackAlias)
        val matches = if (scope == TrackVisibilityScope.HiddenOnly) hidden else "NOT $hidden"

        return """
            EXISTS (
                SELECT 1 FROM source_tracks $sourceTrackAlias
                WHERE $sourceTrackAlias.id = $sourceTrackIdColumn
                  AND $matches
            )
        """.trimIndent()
    }

    /**
     * A track matches when any of its child source_tracks rows (linked by parent_track_id)
     * matches. A track with one visible and one hidden child therefore passes both VisibleOnly and
     * HiddenOnly.
     */
    fun trackVisibilityPredicate(
        trackIdColumn: String,
        scope: TrackVisibilityScope,
        sourceTrackAlias: String = "st_vis",
    ): String? = when (scope) {
        TrackVisibilityScope.IncludeHidden -> null

        TrackVisibilityScope.VisibleOnly -> """
            EXISTS (
                SELECT 1 FROM source_tracks $sourceTrackAlias
                WHERE $sourceTrackAlias.parent_track_id = $trackIdColumn
                  AND NOT ${sourceInstanceEffectivelyHidden(sourceTrackAlias)}
            )
        """.trimIndent()

        TrackVisibilityScope.HiddenOnly -> """
            EXISTS (
                SELECT 1 FROM source_tracks $sourceTrackAlias
                WHERE $sourceTrackAlias.parent_track_id = $trackIdColumn
                  AND ${sourceInstanceEffectivelyHidden(sourceTrackAlias)}
            )
        """.trimIndent()
    }
}
