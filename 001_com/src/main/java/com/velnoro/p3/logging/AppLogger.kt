package com.velnoro.p3.logging

import com.velnoro.app.data.file.FileUtils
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

    fun errorWithThrowable(tag: String, message: String, throwable: Throwable)

    fun errorWithThrowable(tag: String, throwable: Throwable, message: () -> String)

    companion object {
        // lazy's default synchronized mode builds the logger once, on the first logger() call, and
        // every caller shares that instance.
        private val lazyLogger = lazy { defaultLogger() }

        fun logger(): AppLogger = lazyLogger.value

        internal fun create(
            flavor: AppFlavor?,
            isTestRuntime: Boolean,
            loggerFactory: () -> AppLogger,
        ): AppLogger = when {
            // Any non-release flavor, including null when the flavor lookup failed, gets console
            // output and never calls the factory.
            flavor != AppFlavor.RELEASE -> ConsoleLogger()
            isTestRuntime -> ConsoleLogger()
            else -> loggerFactory()
        }

        private fun defaultLogger(): AppLogger {
            // A failure reading the flavor becomes null, which create() treats as non-release.
            val flavor = runCatching { currentFlavor() }.getOrNull()
            return create(flavor, TestRuntime.isTestRuntime()) { releaseLogger() }
        }

        private fun releaseLogger(): AppLogger {
            val dataDir = runCatching { TangleDirectoryResolver.tangleDataDir() }.getOrNull()
            // A missing or blank data directory, or any exception while building the file logger,
            // falls back to a silent logger instead of failing startup.
            if (dataDir.isNullOrBlank()) return NoOpLogger()
            return runCatching {
                AsyncFileLogger(
                    logDirectory = FileUtils.joinPath(dataDir, "logs"),
                    scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
                )
            }.getOrElse { NoOpLogger() }
        }
    }
}
