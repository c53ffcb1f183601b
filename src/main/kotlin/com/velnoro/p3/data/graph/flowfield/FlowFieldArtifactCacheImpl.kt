/*
 * Stores flow-field artifacts as JSON rows through a DAO and reads them back. Load asks for the
 * newest row matching pipeline version 2, the caller's key and artifact version 1. It decodes that
 * row and deletes the row if it can't be parsed. Store stamps the row with the clock time, encodes
 * the artifact and hands it to replaceAndPrune. Cancellation is always rethrown; other read
 * failures yield null, while write failures are logged and rethrown.
 */
package com.velnoro.p3.data.graph.flowfield

import com.velnoro.layout.domain.graph.flowfield.FlowFieldArtifact
import com.velnoro.p3.logging.Logger2

import java.util.concurrent.CancellationException

import kotlin.time.Clock

import kotlinx.serialization.json.Json

/**
 * Room-backed flow-field artifact cache.
 */
internal class FlowFieldArtifactCacheImpl(
    private val dao: FlowFieldCacheDao,
    private val json: Json,
    private val clock: Clock,
    private val logger: Logger2,
) : FlowFieldArtifactCache {

    override suspend fun load(cacheKey: String): CachedFlowFieldArtifact? {
        val row = try {
            // The caller's key is matched against layout_config_hash, the same column store fills
            // with it, so the two sides agree on lookup.
            dao.newestCompatible(
                pipelineVersion = 2,
                layoutConfigHash = cacheKey,
                artifactVersion = 1,
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            // Read failures are treated as a miss, so callers just recompute instead of failing.
            logger.errorWithThrowable(
                tag = TAG,
                throwable = error,
                message = { "Failed to read flow-field cache" },
            )
            return null
        } ?: return null

        val artifact = try {
            json.decodeFromString(FlowFieldArtifact.serializer(), row.artifactJson)
        } catch (error: Throwable) {
            logger.errorWithThrowable(
                tag = TAG,
                throwable = error,
                message = { "Discarding unreadable flow-field cache entry" },
            )
            // runCatching would otherwise swallow coroutine cancellation, so it is rethrown; any
            // other delete failure is ignored and the result is still null.
            runCatching { dao.delete(row.cacheKey) }.onFailure { if (it is CancellationException) throw it }
            return null
        }

        return CachedFlowFieldArtifact(
            artifact = artifact,
            geometryHash = row.geometryHash,
            layoutConfigHash = row.layoutConfigHash,
        )
    }

    override suspend fun store(
        artifact: FlowFieldArtifact,
        cacheKey: String,
    ) {
        val row = FlowFieldCacheEntity(
            cacheKey = "${artifact.geometryHash}|2|$cacheKey",
            geometryHash = artifact.geometryHash,
            pipelineVersion = 2,
            layoutConfigHash = cacheKey,
            artifactVersion = artifact.version,
            createdAtEpochMs = clock.now().toEpochMilliseconds(),
            artifactJson = json.encodeToString(FlowFieldArtifact.serializer(), artifact),
        )
        try {
            dao.replaceAndPrune(row, 2)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Throwable) {
            logger.errorWithThrowable(
                tag = TAG,
                throwable = error,
                message = { "Failed to write flow-field cache" },
            )
            // Unlike load, write errors reach the caller after logging.
            throw error
        }
    }

    private companion object {
        const val TAG = "FlowFieldArtifactCache"
    }
}
