/*
 * Holds a shared suspend lambda that does nothing when invoked.
 */
package com.velnoro.p3.platform.discogs.api

private val noOpSuspendAction: suspend () -> Unit = {}
