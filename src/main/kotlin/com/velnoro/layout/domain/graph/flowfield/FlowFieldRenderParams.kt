package com.velnoro.layout.domain.graph.flowfield

import kotlinx.serialization.Serializable

/**
 * All visual tuning for the flow-field canvas. Every parameter has a default, so a serialized form
 * only needs to carry the values that differ.
 */
@Serializable
data class FlowFieldRenderParams(
    // ── nodes ──
    val rectCircleSplitPx: Double = 1.8,
    val starColorRgb: Int = 0x5B4F86,
    val glowColorRgb: Int = 0xC3D4FF,
    val glowPassRadii: List<Double> = listOf(3.4, 1.9, 1.0),
    val glowPassAlphas: List<Double> = listOf(0.08, 0.15, 0.44),

    // ── labels ──
    val labelColorFull: Int = 0xE8ECF5,
    val labelColorDim: Int = 0x8A93A6,
    val labelColorHighlight: Int = 0xFFFFFF,
    val labelZoomCeil: Double = 1500.0,
    val detailFadeMul: Double = 2.2,
    val labelCullPx: Double = 40.0,
    val labelStrokeAlpha: Double = 0.85,
    val emphasisDimMul: Double = 0.14,
    val letterSpacingFactor: Double = 0.08,

    // ── image artwork ──
    val artworkMaxRequestsPerFrame: Int = 48,
    val artworkCullPadPx: Double = 4.0,

    // ── rings ──
    val ringSelectedColorRgb: Int = 0xB9ABFF,
    val ringSelectedWidthPx: Double = 3.0,
    val ringHoverColorRgb: Int = 0xE8ECF5,
    val ringHoverWidthPx: Double = 2.0,
    val ringArtworkPadPx: Double = 3.0,
    val ringFlatRadiusPx: Double = 6.0,
    val ringCullPadPx: Double = 4.0,

    // ── overlays ──
    val overlayDiscColorRgb: Int = 0x0A101C,
    val overlayDiscAlpha: Double = 0.80,
    val overlayFlatRadiusPx: Double = 13.0,
    val overlayIconColorRgb: Int = 0xFCFCFD,
    val overlayIconScale: Double = 1.20,
    val overlayIconMinPx: Double = 12.0,
    val overlayIconMaxPx: Double = 40.0,
)
