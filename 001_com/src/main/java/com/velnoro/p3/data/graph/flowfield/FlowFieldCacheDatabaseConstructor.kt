package com.velnoro.p3.data.graph.flowfield

import androidx.room3.RoomDatabaseConstructor

/**
 * Each target must supply a matching actual object.
 */
@Suppress("EXPECT_ACTUAL_CLASSIFIERS_ARE_IN_BETA_WARNING", "KotlinNoActualForExpect")
expect object FlowFieldCacheDatabaseConstructor : RoomDatabaseConstructor<FlowFieldCacheDatabase> {
    override fun initialize(): FlowFieldCacheDatabase
}
