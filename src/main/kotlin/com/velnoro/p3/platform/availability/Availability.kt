/*
 * Reports availability as a constant true, with no runtime check.
 */
package com.velnoro.p3.platform.availability

val isAvailable: Boolean
    get() = true
