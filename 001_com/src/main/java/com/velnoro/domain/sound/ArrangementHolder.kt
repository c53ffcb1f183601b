package com.velnoro.domain.sound

internal interface ArrangementHolder {
    /**
     * Declared as var, so implementations must allow the arrangement to be replaced.
     */
    var arrangement: GraphArrangement
}
