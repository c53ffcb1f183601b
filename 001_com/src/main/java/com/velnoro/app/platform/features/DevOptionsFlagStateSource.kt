package com.velnoro.app.platform.features

import kotlinx.coroutines.flow.StateFlow

/**
 * Observable states of the Dev Options flags.
 */
interface DevOptionsFlagStateSource {
    /**
     * Unlike DevOptionsFlagStore, every flow here is non-null Boolean. An implementation must
     * resolve an unset value to true or false itself.
     */
    val flag1: StateFlow<Boolean>

    val flag2: StateFlow<Boolean>

    val flag3: StateFlow<Boolean>

    val flag4: StateFlow<Boolean>

    val flag5: StateFlow<Boolean>

    val flag6: StateFlow<Boolean>

    val flag7: StateFlow<Boolean>

    val flag8: StateFlow<Boolean>

    val flag9: StateFlow<Boolean>

    val flag10: StateFlow<Boolean>

    val flag11: StateFlow<Boolean>

    val flag12: StateFlow<Boolean>

    val flag13: StateFlow<Boolean>

    val flag14: StateFlow<Boolean>

    val flag15: StateFlow<Boolean>

    val flag16: StateFlow<Boolean>

    val flag17: StateFlow<Boolean>

    val flag18: StateFlow<Boolean>

    val flag19: StateFlow<Boolean>

    /**
     * The return type is non-null for any name. The interface does not say what an implementation
     * returns for a name it does not know.
     */
    fun getFlagByName(name: String): StateFlow<Boolean>

    val flag20: StateFlow<Boolean>

    val flag21: StateFlow<Boolean>

    val flag22: StateFlow<Boolean>

    val flag23: StateFlow<Boolean>

    val flag24: StateFlow<Boolean>

    val flag25: StateFlow<Boolean>

    val flag26: StateFlow<Boolean>

    val flag27: StateFlow<Boolean>

    val flag28: StateFlow<Boolean>

    val flag29: StateFlow<Boolean>
}
