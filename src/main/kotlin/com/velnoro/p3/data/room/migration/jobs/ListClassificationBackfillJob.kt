/*
 * Backfills an explicit list classification for each stored legacy tag row that still needs one,
 * in chunks of at most 250 rows. Each pass asks the DAO for pending rows and maps each one through
 * classifyLegacyList into a TagListClassificationUpdate carrying kind, visibility and capability
 * flags. It then writes the chunk back and reports a running count through the progress sink. The
 * job keeps no state between passes beyond what the database stores.
 */
package com.velnoro.p3.data.room.migration.jobs

import com.velnoro.p3.data.room.daos.PostMigrationDao
import com.velnoro.p3.data.room.daos.TagListClassificationUpdate
import com.velnoro.p3.data.room.mappers.toDomain
import com.velnoro.p3.data.room.migration.PostMigrationJob
import com.velnoro.p3.data.room.migration.ProgressSink
import com.velnoro.p3.data.room.migration.classifyLegacyList
import com.velnoro.p3.domain.platformlist.ListClassification
import com.velnoro.djlibrary.domain.core.PlatformListKinds
import com.velnoro.djlibrary.domain.core.TagType
import com.velnoro.p3.logging.Logger2

/**
 * Converts residual legacy list rows into explicit persisted classifications.
 *
 * Rows are processed in chunks until no row needs classification anymore.
 */
class ListClassificationBackfillJob(private val postMigrationDao: PostMigrationDao

) : PostMigrationJob {

    override val key = "post_migration.list_classification_backfill_v1"
    override val label = "Updating list capabilities…"

    override suspend fun run(progress: ProgressSink) {
        var converted = 0
        // The loop stops only when the select returns no rows, so the chunk write must make those
        // rows stop matching the selection, or the same rows would be fetched again.
        while (true) {
            val rows = postMigrationDao.selectTagsNeedingListClassification(CHUNK_SIZE)
            if (rows.isEmpty()) break
            postMigrationDao.applyTagListClassificationChunk(
                rows.map { row ->
                    val classification: ListClassification = row.tagSource.toDomain().let { source ->
                        classifyLegacyList(source, row.tagIdAtSource, TagType.fromString(row.type))
                    }
                    // Rows that fall back to the internal unclassified kind are still written; the
                    // warning only records which source list did so.
                    if (classification.platformKind == PlatformListKinds.internalUnclassified) {
                        logger.warn(TAG) {
                            "Unclassified legacy list: source=${row.tagSource}, sourceId=${row.sourceId}, listId=${row.tagIdAtSource}, type=${row.type}"
                        }
                    }
                    val capabilities = classification.capabilities
                    // Visibility is stored by its enum name and the kind by its value string.
                    TagListClassificationUpdate(
                        tagSource = row.tagSource,
                        sourceId = row.sourceId,
                        tagIdAtSource = row.tagIdAtSource,
                        platformListKind = classification.platformKind.value,
                        visibility = classification.visibility.name,
                        canGetTracks = capabilities.canGetTracks,
                        canAddTracks = capabilities.canAddTracks,
                        canRemoveTracks = capabilities.canRemoveTracks,
                        hasOrder = capabilities.hasOrder,
                        canReorder = capabilities.canReorder,
                        allowsDuplicateTracks = capabilities.allowsDuplicateTracks,
                        canRenameAtSource = capabilities.canRenameAtSource,
                        canDeleteAtSource = capabilities.canDeleteAtSource,
                        canPlaceInFolder = capabilities.canPlaceInFolder,
                    )
                },
            )
            // Running total across chunks: two full chunks and a final one of 37 rows report 250,
            // 500, then 537.
            converted += rows.size
            progress.update("Classified $converted lists", null)
        }
    }

    private companion object {
        const val TAG = "ListClassificationBackfillJob"
        const val CHUNK_SIZE = 250

        /**
         * The getter calls Logger2.instance() on every access rather than caching the result in
         * the companion.
         */
        val logger: Logger2
            get() = Logger2.instance()
    }
}
