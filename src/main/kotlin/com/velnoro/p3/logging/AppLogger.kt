/*
 * Defines the logging contract and the process-wide default logger behind it. Implementations
 * supply eight primitives: info, warn and error, each with a plain or a lazy message, plus two
 * errorWithThrowable forms. Every other method is a default that forwards to one of them, directly
 * or through another alias. The companion builds one logger on first use and forwards its own
 * calls there: a ConsoleLogger outside release builds and in test runs, a file logger in release,
 * or a NoOpLogger when the file logger can't be set up.
 */
package com.velnoro.p3.logging

import com.velnoro.app.platform.features.AppFlavor
import com.velnoro.app.platform.features.currentFlavor
import com.velnoro.p3.platform.tangle.TangleDirectoryResolver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

interface AppLogger {
    fun info(tag: String, message: String)

    fun info(tag: String, message: () -> String)

    fun warn(tag: String, message: String)

    fun warn(tag: String, message: () -> String)

    fun error(tag: String, message: String)

    fun error(tag: String, message: () -> String)

    fun errorWithThrowable(tag: String, msg: String, throwable: Throwable)

    fun errorWithThrowable(tag: String, throwable: Throwable, message: () -> String)

    // Other names callers use for the same levels; debug and verbose lines go out as info.
    fun debug(tag: String, message: String) = info(tag, message)

    fun debug(tag: String, message: () -> String) = info(tag, message)

    fun log(tag: String, message: () -> String) = info(tag, message)

    fun log(tag: String, message: String, throwable: Throwable) = errorWithThrowable(tag, message, throwable)

    fun log(tag: String, throwable: Throwable, message: () -> String) = errorWithThrowable(tag, throwable, message)

    fun v(tag: String, message: () -> String) = info(tag, message)

    fun d(tag: String, message: () -> String) = info(tag, message)

    fun i(tag: String, message: () -> String) = info(tag, message)

    fun w(tag: String, message: () -> String) = warn(tag, message)

    /**
     * The throwable enters the text only through its toString, with no stack trace, as in "retry:
     * java.io.IOException: timeout". message() runs only when the implementation evaluates the new
     * lambda.
     */
    fun w(tag: String, throwable: Throwable, message: () -> String) = warn(tag) { "${message()}: $throwable" }

    fun e(tag: String, throwable: Throwable, message: () -> String) = errorWithThrowable(tag, throwable, message)

    fun e(tag: String, message: String, throwable: Throwable) = errorWithThrowable(tag, message, throwable)

    fun error(tag: String, throwable: Throwable, message: () -> String) = errorWithThrowable(tag, throwable, message)

    fun error(tag: String, message: String, throwable: Throwable) = errorWithThrowable(tag, message, throwable)

    /**
     * For example, error("Net", "send failed", "503") logs "send failed: 503" at error level.
     */
    fun error(tag: String, message: String, details: String) = error(tag, "$message: $details")

    fun warn(tag: String, throwable: Throwable, message: () -> String) = w(tag, throwable, message)

    fun verbose(tag: String, message: () -> String) = debug(tag, message)

    // Lines logged without a tag go out under "App".
    fun info(message: () -> String) = info("App", message)

    fun debug(message: () -> String) = debug("App", message)

    fun trace(message: () -> String) = debug("App", message)

    // Timing lines go out under "Perf".
    fun perf(message: () -> String) = debug("Perf", message)

    fun d(message: () -> String) = d("App", message)

    fun i(message: () -> String) = i("App", message)

    fun w(message: () -> String) = w("App", message)

    fun warn(message: () -> String) = warn("App", message)

    fun log(message: String) = info("App", message)

    fun error(throwable: Throwable, message: () -> String) = errorWithThrowable("App", throwable, message)

    /**
     * The companion is itself a logger that hands every line to [logger], so callers may pass
     * `AppLogger` (or `Logger2`) where a logger is expected.
     */
    companion object : AppLogger {
        // Kotlin's default lazy is synchronized, so concurrent first calls share one result. That
        // result stays for the rest of the process, even when it is a NoOpLogger.
        private val lazyLogger = lazy { defaultLogger() }

        fun logger(): AppLogger = lazyLogger.value

        // The accessor names callers use; all of them reach the one shared logger.
        @get:JvmName("instanceValue")
        val instance: AppLogger get() = logger()

        // These JvmName overrides stop the getters of instance, logger and Default from compiling
        // to getInstance, getLogger and getDefault, which would clash on the JVM with the
        // functions of those names.
        @get:JvmName("loggerValue")
        val logger: AppLogger get() = logger()

        @get:JvmName("defaultValue")
        val Default: AppLogger get() = logger()

        // A separate silent instance; using it never triggers the lazy setup.
        val NONE: AppLogger = NoOpLogger()

        fun instance(): AppLogger = logger()

        fun getInstance(): AppLogger = logger()

        fun get(): AppLogger = logger()

        fun default(): AppLogger = logger()

        fun getDefault(): AppLogger = logger()

        fun shared(): AppLogger = logger()

        fun create(): AppLogger = logger()

        fun getLogger(): AppLogger = logger()

        fun getCurrentLogger(): AppLogger = logger()

        // The inherited aliases call these overrides, so every companion call reaches the shared
        // logger, and the first call creates it.
        override fun info(tag: String, message: String) = logger().info(tag, message)

        override fun info(tag: String, message: () -> String) = logger().info(tag, message)

        override fun warn(tag: String, message: String) = logger().warn(tag, message)

        override fun warn(tag: String, message: () -> String) = logger().warn(tag, message)

        override fun error(tag: String, message: String) = logger().error(tag, message)

        override fun error(tag: String, message: () -> String) = logger().error(tag, message)

        override fun errorWithThrowable(tag: String, msg: String, throwable: Throwable) =
            logger().errorWithThrowable(tag, msg, throwable)

        override fun errorWithThrowable(tag: String, throwable: Throwable, message: () -> String) =
            logger().errorWithThrowable(tag, throwable, message)

        // Any flavor but RELEASE gets a ConsoleLogger, including null when the flavor can't be
        // read, and so does RELEASE in a test runtime. loggerFactory is called only for RELEASE
        // outside tests.
        internal fun create(
            flavor: AppFlavor?,
            isTestRuntime: Boolean,
            loggerFactory: () -> AppLogger,
        ): AppLogger = when {
            flavor != AppFlavor.RELEASE -> ConsoleLogger()
            isTestRuntime -> ConsoleLogger()
            else -> loggerFactory()
        }

        private fun defaultLogger(): AppLogger {
            // A failing currentFlavor becomes null instead of an exception, which create treats as
            // non-release.
            val flavor = runCatching { currentFlavor() }.getOrNull()
            return create(flavor, TestRuntime.isTestRuntime()) { releaseLogger() }
        }

        private fun releaseLogger(): AppLogger {
            val dataDir = runCatching { TangleDirectoryResolver.tangleDataDir() }.getOrNull()
            // A missing, failing or blank data directory means release builds log nothing rather
            // than throw.
            if (dataDir.isNullOrBlank()) return NoOpLogger()
            // Logs go to dataDir/logs on a scope whose SupervisorJob keeps one failed child
            // coroutine from cancelling the others. Any exception while building the file logger
            // also falls back to a NoOpLogger.
            return runCatching {
                AsyncFileLogger(
                    directory = java.io.File(dataDir, "logs").path,
                    scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
                )
            }.getOrElse { NoOpLogger() }
        }
    }
}
