/*
 * Single-method callback that FileDialogs uses to close an open chooser dialog from outside.
 */
package com.velnoro.p3.platform.window

fun interface Dismissable {
    fun dismiss()
}
