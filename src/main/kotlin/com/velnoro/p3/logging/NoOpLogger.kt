/*
 * Discards every call: nothing is written, message lambdas are never invoked so their text is
 * never built, and throwables are ignored. AppLogger hands it out as NONE and as the release
 * fallback, which then stays for the rest of the process.
 */
package com.velnoro.p3.logging

/**
 * No-op logger used when RELEASE logging setup fails.
 */
class NoOpLogger : AppLogger {
    override fun info(
        tag: String,
        message: String,
    ) {
    }

    override fun info(
        tag: String,
        message: () -> String,
    ) {
    }

    override fun warn(
        tag: String,
        message: String,
    ) {
    }

    override fun warn(
        tag: String,
        message: () -> String,
    ) {
    }

    override fun error(
        tag: String,
        message: String,
    ) {
    }

    override fun error(
        tag: String,
        message: () -> String,
    ) {
    }

    override fun errorWithThrowable(
        tag: String,
        message: String,
        throwable: Throwable,
    ) {
    }

    override fun errorWithThrowable(
        tag: String,
        throwable: Throwable,
        message: () -> String,
    ) {
    }
}
