package com.velnoro.layout.domain.graph.flowfield

/**
 * Progress of a flow-field (or sound-map) computation, as shown to the user.
 */
sealed interface FlowFieldComputationState {
    /** Nothing computed or requested yet. */
    data object Idle : FlowFieldComputationState

    /** A rebuild is scheduled and waits for its delay. */
    data object Waiting : FlowFieldComputationState

    /** A build is running in [stage]. */
    data class Running(val stage: Stage) : FlowFieldComputationState

    /** The published result matches the current input. */
    data object Ready : FlowFieldComputationState

    /** A one-shot computation has finished. */
    data object Done : FlowFieldComputationState

    /** The published result no longer matches the input (a sync is running). */
    data object Stale : FlowFieldComputationState

    /** The last build failed with [message]. */
    data class Failed(val message: String) : FlowFieldComputationState

    enum class Stage {
        LAYOUT,
        SAVING,
    }
}
