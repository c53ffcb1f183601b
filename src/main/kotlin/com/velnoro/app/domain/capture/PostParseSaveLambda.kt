/*
 * Holds a parsed post, its id and its extractions, so they can be saved later through the
 * repository in one suspend call.
 */
package com.velnoro.app.domain.capture

import com.velnoro.p3.data.room.entities.CaptureExtractionEntity
import com.velnoro.p3.data.room.entities.CapturePostParseEntity
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend block that hands a parsed post and its extractions to the repository.
 */
internal class PostParseSaveLambda(
    val parseEntity: CapturePostParseEntity,
    private val repository: CaptureRepository,
    val postId: String,
    val extractions: List<CaptureExtractionEntity>,
) {
    suspend fun runSuspend(scope: CoroutineScope) {
        // All four held values go to CaptureRepository.syncExtractionsFor, which decides how they
        // are stored.
        CaptureRepository.syncExtractionsFor(
            parseEntity = parseEntity,
            repository = repository,
            postId = postId,
            extractions = extractions,
        )
    }
}
