/*
 * Builds one parameterized SQL query that returns the tracks linked to any of the given tag keys.
 * The keys become placeholder rows in a filter CTE, which is joined through source tracks and
 * their tag links. Each track appears once: lowest playlist position first, unpositioned tracks
 * last, then by title and id.
 */
package com.velnoro.p3.data.room

import androidx.room3.RoomRawQuery
import androidx.sqlite.SQLiteStatement
import com.velnoro.p3.data.room.entities.SourceTypeEntity

/**
 * Builds Room raw queries that observe the `tracks` linked to any of the given tags.
 */
object LinkedTagTrackQueryBuilder {
    data class TagKey(
        val tagSource: SourceTypeEntity,
        val sourceId: Long,
        val tagIdAtSource: String
    )

    fun buildObserveTracksByAnyOfTags(tagKeys: List<TagKey>): RoomRawQuery {
        /**
         * Data class equality compares all three fields, so duplicate keys are dropped and each
         * key adds only one filter row.
         */
        val distinctKeys = tagKeys.distinct()
        if (distinctKeys.isEmpty()) {
            // A query that matches nothing stands in for a filter CTE that could not be written
            // with zero rows.
            return RoomRawQuery("SELECT * FROM tracks WHERE 1 = 0")
        }

        val filterRows = buildString {
            appendLine("WITH filter(tag_source, source_id, tag_id_at_source) AS (")
            distinctKeys.forEachIndexed { index, _ ->
                if (index == 0) {
                    appendLine("  SELECT ?, ?, ?")
                } else {
                    appendLine("  UNION ALL SELECT ?, ?, ?")
                }
            }
            appendLine(")")
        }

        /**
         * MIN takes the track's lowest position over all matched tags, and the CASE moves tracks
         * with no position after all positioned ones.
         */
        val sql = (
            """
            $filterRows
            SELECT tracks.*
            FROM tracks
            INNER JOIN source_tracks st ON tracks.track_id = st.parent_track_id
            INNER JOIN source_track_tags stt ON st.id = stt.source_track_id
            INNER JOIN filter f
                ON stt.tag_source = f.tag_source
                AND stt.source_id = f.source_id
                AND stt.tag_id_at_source = f.tag_id_at_source
            LEFT JOIN source_track_playlist_positions stpp
                ON st.id = stpp.source_track_id
                AND stpp.tag_source = stt.tag_source
                AND stpp.source_id = stt.source_id
                AND stpp.tag_id_at_source = stt.tag_id_at_source
                AND stpp.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
            WHERE stt.status IN ('ACTIVE', 'PENDING_ADDITION', 'SYNCED_UNAVAILABLE')
            GROUP BY tracks.track_id
            ORDER BY
                CASE WHEN MIN(stpp.position) IS NULL THEN 1 ELSE 0 END,
                MIN(stpp.position) ASC,
                tracks.title COLLATE NOCASE ASC,
                tracks.track_id ASC
        """
            ).trimIndent()

        /**
         * Three values per key, in CTE column order, with the enum bound by name; two keys give
         * six values for six placeholders.
         */
        val args = mutableListOf<Any>()
        distinctKeys.forEach { key ->
            args += key.tagSource.name
            args += key.sourceId
            args += key.tagIdAtSource
        }
        return RoomRawQuery(sql) { statement: SQLiteStatement -> statement.bindTypedArgs(args) }
    }
}
