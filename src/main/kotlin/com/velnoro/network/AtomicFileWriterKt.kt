/*
 * Writes a recorded HTTP exchange as JSON into a directory by writing a temporary file first and
 * then moving it over the target, atomically where the filesystem allows.
 */
package com.velnoro.network

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json

fun writeExchangeAtomically(
    dir: String,
    fileName: String,
    json: Json,
    exchange: HttpResponseRecorderPlugin.RecordedExchange,
) {
    val dirPath = Path.of(dir)
    Files.createDirectories(dirPath)
    // The temp file gets a hidden sibling name, e.g. .a.json.tmp for a.json, so it sits beside the
    // target and the move stays within one directory.
    val tmp = dirPath.resolve(".$fileName.tmp")
    val finalPath = dirPath.resolve(fileName)
    val content = json.encodeToString(HttpResponseRecorderPlugin.RecordedExchange.serializer(), exchange)
    tmp.parent?.createDirectories()
    tmp.writeText(content)
    runCatching {
        Files.move(tmp, finalPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }.onFailure {
        // Fall back to a plain replace where an atomic move is not possible
        Files.move(tmp, finalPath, StandardCopyOption.REPLACE_EXISTING)
    }
}
