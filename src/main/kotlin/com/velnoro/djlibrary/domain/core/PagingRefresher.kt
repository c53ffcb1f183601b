/*
 * Decides when paging data must reload by comparing a caller-supplied data version with the last
 * version it recorded. invalidateIfVersionChanged invalidates only when the version has risen.
 * forceInvalidate always invalidates and resets the recorded version. Both go through
 * invalidateSource, which prefers the invalidateAllSources callback over the current source. Trace
 * logging runs only when isConfigured() is true.
 */
package com.velnoro.djlibrary.domain.core

import androidx.paging.PagingData
import androidx.paging.PagingSource
import com.velnoro.p3.logging.Logger2
import com.velnoro.app.platform.features.isConfigured
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PagingRefresher<T : Any>(
    val pagingData: Flow<PagingData<T>>,
    private val currentSource: () -> PagingSource<*, *>?,
    val changes: Flow<Long>,
    private val dataVersion: () -> Long,
    val queryStats: StateFlow<QueryStats?> = MutableStateFlow(null),
    private val activateDeferredQueryStats: (() -> Unit)? = null,
    private val cancelActiveReads: (() -> Unit)? = null,
    private val invalidateAllSources: (() -> Unit)? = null
) {
    private val logger = Logger2.instance()
    /**
     * Seeded at construction, so the first check fires only once the version moves past its value
     * at creation.
     */
    private val lastVersion = AtomicLong(dataVersion())

    fun invalidateIfVersionChanged(): Boolean {
        val currentVersion = dataVersion()
        // getAndSet stores the new version even when it is lower, so that lower value becomes the
        // baseline: with 5 stored, 3 skips and stores 3, and a following 4 then invalidates.
        val previousVersion = lastVersion.getAndSet(currentVersion)
        return if (currentVersion > previousVersion) {
            if (isConfigured()) {
                logger.trace {
                    "invalidateIfNeeded currentVersion=$currentVersion previous=$previousVersion action=invalidate"
                }
            }
            invalidateSource()
            true
        } else {
            if (isConfigured()) {
                logger.trace {
                    "invalidateIfNeeded currentVersion=$currentVersion previous=$previousVersion action=skip"
                }
            }
            false
        }
    }

    fun forceInvalidate() {
        val currentVersion = dataVersion()
        lastVersion.set(currentVersion)
        if (isConfigured()) {
            logger.debug { "invalidate forced version=$currentVersion" }
        }
        invalidateSource()
    }

    private fun invalidateSource() {
        // When the callback exists, invoke returns a non-null Unit, so the elvis fallback is
        // skipped; the current source is invalidated only when no callback was given.
        invalidateAllSources?.invoke() ?: currentSource()?.invalidate()
    }

    fun cancelReads() {
        if (isConfigured()) {
            logger.debug { "cancelActiveReads version=${dataVersion()}" }
        }
        // Without a cancel callback, cancelling falls back to invalidating the current source.
        cancelActiveReads?.invoke() ?: currentSource()?.invalidate()
    }

    private companion object
}
