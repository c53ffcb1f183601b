package com.velnoro.p3.platform.db

import java.nio.file.Files
import java.nio.file.Path

fun isTangleDirectory(input: String): Boolean {
    val trimmed = input.trim()
    if (trimmed.isBlank()) return false
    // Path.of throws on malformed input, which counts as not a valid directory.
    val path = runCatching { Path.of(trimmed) }.getOrNull() ?: return false
    if (!Files.exists(path) || !Files.isDirectory(path)) return false
    val db = path.resolve("tangle.db")
    return Files.exists(db) && Files.isRegularFile(db)
}
