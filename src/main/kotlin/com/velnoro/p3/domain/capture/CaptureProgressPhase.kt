package com.velnoro.p3.domain.capture

/**
 * How far a capture row has come, in order: captured (P0), loading the post (P1), enriching (P2),
 * extracted (P3), searching (P4), matches found (P5), confident match (P6). Compared by order.
 */
enum class CaptureProgressPhase {
    P0,
    P1,
    P2,
    P3,
    P4,
    P5,
    P6,
}
