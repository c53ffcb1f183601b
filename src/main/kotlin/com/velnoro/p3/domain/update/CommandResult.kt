/*
 * Holds an exit code together with an output string.
 */
package com.velnoro.p3.domain.update

data class CommandResult(val exitCode: Int, val output: String)
