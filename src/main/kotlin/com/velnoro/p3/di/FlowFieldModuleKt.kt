/*
 * Registers the flow-field feature in Koin as singletons, each built on first request. One named
 * Json instance serves both the artifact cache and the layout-hash encoding. The cache database
 * supplies the DAO for the artifact cache, and the main AppDatabase supplies the projection DAO
 * for the repository. One repository instance is bound under two interfaces, and the projection
 * combines the cache, artifact factory, snapshot source, app scope, logger and clock with the
 * default layout settings.
 */
package com.velnoro.p3.di

import com.velnoro.p3.app.cutover.CutoverCoordinator
import com.velnoro.p3.data.graph.flowfield.FlowFieldArtifactCache
import com.velnoro.p3.data.graph.flowfield.FlowFieldArtifactCacheImpl
import com.velnoro.p3.data.graph.flowfield.FlowFieldCacheDao
import com.velnoro.p3.data.graph.flowfield.FlowFieldCacheDatabase
import com.velnoro.p3.data.graph.flowfield.FlowFieldRendererDataSource
import com.velnoro.p3.data.graph.flowfield.FlowFieldRepository
import com.velnoro.p3.data.graph.flowfield.FlowFieldSnapshotSource
import com.velnoro.p3.data.room.AppDatabase
import com.velnoro.p3.data.room.daos.FlowFieldProjectionDao
import com.velnoro.p3.data.room.getFlowFieldProjectionDao
import com.velnoro.layout.domain.graph.flowfield.FlowFieldArtifactFactory
import com.velnoro.layout.domain.graph.flowfield.FlowFieldChangeSource
import com.velnoro.layout.domain.graph.flowfield.FlowFieldDefaults
import com.velnoro.layout.domain.graph.flowfield.FlowFieldProjection
import com.velnoro.layout.domain.graph.flowfield.FlowFieldSyncStatus
import com.velnoro.layout.domain.graph.flowfield.FlowFieldTimeouts
import kotlinx.serialization.json.Json
import org.koin.core.qualifier.named
import org.koin.dsl.module

val flowFieldModule = module {
    // Unknown keys are skipped when decoding, and default values are written when encoding, so the
    // encoded layout passed to the projection includes every field; changing either flag changes
    // that hash.
    single<Json>(named("FlowFieldJson")) {
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }

    single<FlowFieldCacheDatabase> {
        // Resolved only by this exact qualifier name; Koin throws on first resolution if no
        // definition carries it.
        FlowFieldCacheDatabase.getOrCreate(get(named("FlowFieldCacheDatabaseBuilder")))
    }
    single<FlowFieldCacheDao> { get<FlowFieldCacheDatabase>().dao() }
    single<FlowFieldArtifactCache> {
        FlowFieldArtifactCacheImpl(
            dao = get(),
            json = get(named("FlowFieldJson")),
            clock = get(),
            logger = get(),
        )
    }

    single<FlowFieldProjectionDao> { get<AppDatabase>().getFlowFieldProjectionDao() }
    single<FlowFieldRepository> {
        FlowFieldRepository(
            projectionDao = get(),
            readMode = get<CutoverCoordinator>().readMode,
        )
    }
    // This and the next binding return the same repository instance, so snapshot reads and
    // renderer reads share its state.
    single<FlowFieldSnapshotSource> { get<FlowFieldRepository>() }
    single<FlowFieldRendererDataSource> { get<FlowFieldRepository>() }
    single<FlowFieldArtifactFactory> { FlowFieldArtifactFactory() }
    single<FlowFieldChangeSource> {
        FlowFieldSyncStatus(
            syncService = get(),
            scope = get(named("AppScope")),
        )
    }
    single<FlowFieldProjection> {
        FlowFieldProjection(
            store = get(),
            cache = get(),
            layoutParams = FlowFieldDefaults.defaultConfig.layout,
            layoutConfigHash = FlowFieldDefaults.encodeLayout(
                config = FlowFieldDefaults.defaultConfig,
                json = get(named("FlowFieldJson")),
            ),
            artifactBuilder = get(),
            snapshotSource = get(),
            scope = get(named("AppScope")),
            logger = get(),
            clock = get(),
            idleDelayMillis = FlowFieldTimeouts.retryDelay,
            activeDelayMillis = FlowFieldTimeouts.staleTimeout,
        )
    }
}
