package com.velnoro.p3.domain.publicview

import kotlinx.serialization.Serializable

/**
 * Parameters that define the distribution layout.
 */
@Serializable
data class DistributionParams(
    /** Version of this parameter record. */
    val version: Int = 1,
    /** Integer seed for the distribution. */
    val seed: Int = 1,
    // --- 1. Junction ---
    /** Radius of the ring the set centers are placed on. */
    val junctionRadius: Double = 14.0,
    /** Total angular sweep over which the set centers are spread. */
    val junctionAngleSpread: Double = 2.2,
    /** Jitter applied to the angular spacing of the set centers. */
    val junctionAngleJitter: Double = 0.3,
    // --- 2. Set sizing ---
    /** Spacing used for set sizing. */
    val setSpacing: Double = 2.4,
    /** Minimum set-blob radius. */
    val setMinRadius: Double = 3.0,
    /** Default set-blob radius. */
    val setRadius: Double = 3.5,
    val setWeighting: SetWeighting = SetWeighting.EQUAL,
    // --- 3. Folk k-NN blob ---
    /** Nearest sets per folk (k-NN). */
    val topK: Int = 4,
    val jitterRadius: Double = 1.2,
    // --- 4. Anchor balancing ---
    /** Cap on how far a folk can sit from its anchor. */
    val maxDisplacement: Double = 2.5,
    val unassigned: UnassignedPolicy = UnassignedPolicy.ORBIT,
    val multiSetPlacement: MultiSetPlacement = MultiSetPlacement.BARYCENTER,
    /** Separation between overlapping venue positions; 0 = off. */
    val venueSeparation: Double = 0.0,
    /** Max displacement of any venue from its true position (units). */
    val venueMaxShift: Double = 0.0,
)
