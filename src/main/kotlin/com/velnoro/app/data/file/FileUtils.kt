package com.velnoro.app.data.file

import java.io.File

// Plain file I/O and path helpers.

/** True if [path] is a file or directory that currently exists. */
fun fileExists(path: String): Boolean = runCatching { File(path).exists() }.getOrDefault(false)

fun readTextFile(path: String): String {
    return File(path).readText()
}

fun writeTextFile(path: String, text: String) {
    val file = File(path)
    // Creates missing parent folders first; writeText overwrites any existing content.
    file.parentFile?.mkdirs()
    file.writeText(text)
}

fun ensureDirectory(path: String) {
    // Does nothing if the path already exists, even as a regular file.
    File(path).apply { if (!exists()) mkdirs() }
}

/**
 * For example, joinPath("a", "b", "c") gives "a/b/c" with the platform separator.
 */
fun joinPath(base: String, vararg parts: String): String {
    var current = File(base)
    for (part in parts) {
        current = File(current, part)
    }
    return current.path
}
