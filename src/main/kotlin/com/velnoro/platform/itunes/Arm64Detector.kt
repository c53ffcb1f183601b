package com.velnoro.platform.itunes

/** True when the JVM itself is not arm64 but the machine reports arm64 support. */
internal fun isArm64(): Boolean {
    val architecture = System.getProperty("os.arch").orEmpty()
    // An arm64 JVM already starts children natively, so no prefix is needed.
    if (architecture.contains("aarch64") || architecture.contains("arm64")) {
        return false
    }

    // Any sysctl failure counts as not arm64.
    return runCatching {
        val process = ProcessBuilder("sysctl", "-n", "hw.optional.arm64").start()
        try {
            process.inputStream
                .bufferedReader()
                .use { it.readText() }
                .trim()
        } finally {
            process.outputStream.close()
            process.errorStream.close()
            process.waitFor()
        }
    }.getOrNull() == "1"
}
