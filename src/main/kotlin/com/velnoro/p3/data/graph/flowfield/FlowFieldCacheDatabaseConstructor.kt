package com.velnoro.p3.data.graph.flowfield

import androidx.room3.RoomDatabaseConstructor

/**
 * Builds the Room implementation of [FlowFieldCacheDatabase]; a new instance on every call.
 */
object FlowFieldCacheDatabaseConstructor : RoomDatabaseConstructor<FlowFieldCacheDatabase> {
    override fun initialize(): FlowFieldCacheDatabase = FlowFieldCacheDatabase_Impl()
}
