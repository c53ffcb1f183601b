package com.velnoro.p3.platform.macappstore

import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Returns the data directory of the app's sandbox container. */
fun defaultDataPath(): Path = containerDataPath()

/** The sandbox container's Data directory under the user's home. */
private fun containerDataPath(): Path = Path.of(
    System.getProperty("user.home"),
    "Library", "Containers", "com.example.player", "Data",
)

/**
 * Converts the preference plist at [path] to JSON with `plutil` and parses it into
 * node → (key → value). A missing file, a non-zero exit, a timeout or an unparseable document
 * give `null`. Only string values are kept.
 */
fun readJavaPreferencesPlist(path: Path): Map<String, Map<String, String>>? {
    if (!Files.isRegularFile(path)) return null
    val json = runCatching {
        // JSON comes on stdout, and discarding stderr keeps that pipe from filling and stalling
        // plutil.
        val process = ProcessBuilder("/usr/bin/plutil", "-convert", "json", "-o", "-", path.toString())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        // The output is read to the end before waiting, so the 10-second limit starts only once
        // output closes.
        val output = process.inputStream.bufferedReader().readText()
        val exited = process.waitFor(10, TimeUnit.SECONDS)
        // A non-zero exit gives null even when some output arrived.
        if (!exited || process.exitValue() != 0) null else output
    }.getOrNull() ?: return null
    return parsePreferencesJson(json)
}

/**
 * Shapes the converted document into node → (key → string value). A `/` root object, when
 * present, is unwrapped first.
 */
fun parsePreferencesJson(json: String): Map<String, Map<String, String>>? {
    val document = runCatching {
        Json.parseToJsonElement(json) as? JsonObject
    }.getOrNull() ?: return null
    // For example, {"/": {"a/": {"k": "v", "n": 1}}} becomes a → {k → v}, and the number is
    // dropped.
    val top = document["/"] as? JsonObject ?: document
    // Top-level entries that are not objects are skipped.
    return top.mapNotNull { (key, value) ->
        val node = value as? JsonObject ?: return@mapNotNull null
        key.removeSuffix("/") to node.mapNotNull { (k, v) ->
            (v as? JsonPrimitive)?.takeIf { it.isString }?.let { k to it.content }
        }.toMap()
    }.toMap()
}

/**
 * Whether another process holds the lock on `instance.lock` in [path]. Probes with a
 * non-blocking lock attempt that is released at once; any error counts as held.
 */
fun isInstanceLockHeld(path: Path): Boolean {
    val lockFile = path.resolve("instance.lock")
    // A missing lock file counts as not held.
    if (!Files.exists(lockFile)) return false
    return runCatching {
        FileChannel.open(lockFile, StandardOpenOption.WRITE).use { channel ->
            val probe = channel.tryLock()
            // A null lock means another process holds it, and an overlapping lock in this JVM
            // throws, which also counts as held.
            if (probe == null) true else { probe.release(); false }
        }
    }.getOrDefault(true)
}
