/*
 * Writes every log line to standard output as "[tag] L: message", with I, W or E marking the
 * level, so info("Net", "up") prints "[Net] I: up". Lazy messages are evaluated on every call,
 * since nothing is filtered out.
 */
package com.velnoro.p3.logging

/**
 * Simple console logger for non-release builds and test runs.
 */
class ConsoleLogger : AppLogger {
    override fun info(
        tag: String,
        message: String,
    ) {
        println("[$tag] I: $message")
    }

    override fun info(
        tag: String,
        message: () -> String,
    ) {
        println("[$tag] I: ${message()}")
    }

    override fun warn(
        tag: String,
        message: String,
    ) {
        println("[$tag] W: $message")
    }

    override fun warn(
        tag: String,
        message: () -> String,
    ) {
        println("[$tag] W: ${message()}")
    }

    override fun error(
        tag: String,
        message: String,
    ) {
        println("[$tag] E: $message")
    }

    override fun error(
        tag: String,
        message: () -> String,
    ) {
        println("[$tag] E: ${message()}")
    }

    override fun errorWithThrowable(
        tag: String,
        message: String,
        throwable: Throwable,
    ) {
        println("[$tag] E: $message")
        // The message line goes to standard output but printStackTrace writes to standard error,
        // so in a combined console the two can interleave out of order.
        throwable.printStackTrace()
    }

    override fun errorWithThrowable(
        tag: String,
        throwable: Throwable,
        message: () -> String,
    ) {
        println("[$tag] E: ${message()}")
        throwable.printStackTrace()
    }
}
