package com.velnoro.app.domain.sync

import kotlin.jvm.internal.Ref

/** Stores the latest received number into the captured reference. */
private class StoreIntoRefLambda(private val target: Ref.ObjectRef<Int>) : suspend (String, Int) -> Unit {
    /**
     * The String argument is ignored; each call overwrites the previously stored value.
     */
    override suspend fun invoke(s: String, v: Int) { target.element = v }
}
