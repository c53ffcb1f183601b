/*
 * Records details of the running JVM and operating system so a restart can be built from them. The
 * data is read once, when create() is called, from system properties, the current process handle,
 * the runtime MXBean and the environment.
 */
package com.velnoro.p3.platform.bundle

import java.io.File
import java.lang.management.ManagementFactory

data class RestartEnvironment(
    private val osName: String,
    val pid: Long,
    val processCommand: String?,
    val codeSource: File?,
    val javaHome: String,
    val jvmArguments: List<String>,
    val classPath: String,
    val javaCommand: String,
    val tempDir: File,
    val systemRoot: String?,
) {
    /**
     * Case-insensitive substring test, so an os.name such as "Mac OS X" gives true.
     */
    val isMac: Boolean
        get() = osName.lowercase().contains("mac")

    /**
     * Also a substring test: any os.name containing "win" in any case counts as Windows.
     */
    val isWindows: Boolean
        get() = osName.lowercase().contains("win")

    companion object {
        fun create(): RestartEnvironment = RestartEnvironment(
            osName = System.getProperty("os.name").orEmpty(),
            pid = ProcessHandle.current().pid(),
            processCommand = ProcessHandle.current().info().command().orElse(null),
            codeSource = runCatching {
                // Resolves the location of AppRestarter's code source; if any step throws, the
                // value becomes null.
                File(AppRestarter::class.java.protectionDomain.codeSource.location.toURI())
            }.getOrNull(),
            javaHome = System.getProperty("java.home").orEmpty(),
            jvmArguments = runCatching {
                // Falls back to an empty list if reading the JVM input arguments throws.
                ManagementFactory.getRuntimeMXBean().inputArguments
            }.getOrDefault(emptyList()),
            classPath = System.getProperty("java.class.path").orEmpty(),
            javaCommand = System.getProperty("sun.java.command").orEmpty(),
            tempDir = File(System.getProperty("java.io.tmpdir")),
            systemRoot = System.getenv("SystemRoot"),
        )
    }
}
