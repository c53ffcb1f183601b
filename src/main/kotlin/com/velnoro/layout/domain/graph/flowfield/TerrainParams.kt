/*
 * Serializable terrain settings: a grid resolution and a kernel bandwidth.
 */
package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

@Serializable
data class TerrainParams(val gridResolution: Int, val kernelBandwidth: Double)
