/*
 * Returns a callback that overwrites a shared IntRef with each reported count and ignores the
 * String argument.
 */
package com.velnoro.app.domain.sync

import kotlin.jvm.internal.Ref

private fun ResultCounter(counter: Ref.IntRef): suspend (String, Int) -> Unit = { _, count -> counter.element = count }
