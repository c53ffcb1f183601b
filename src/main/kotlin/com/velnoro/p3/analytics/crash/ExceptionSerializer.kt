package com.velnoro.p3.analytics.crash

import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Serializes a Throwable into `$exception` event properties.
 */
internal object ExceptionSerializer {

    /** Prefixes [value] with the app's package; used as the frames' `map_id`. */
    fun qualifyName(value: String): String = "com.velnoro.p3@$value"

    /** Builds a full `$exception` event. */
    fun buildEvent(
        error: Throwable,
        mechanism: CrashMechanism,
        threadName: String,
        appInfo: CrashAppInfo,
    ): JsonObject = buildJsonObject {
        put("\$exception_list", buildExceptionList(error, mechanism,
            mappingId = appInfo.buildId?.let { qualifyName(it) }))
        put("\$exception_level", mechanism.level)
        put("\$exception_handled", mechanism.handled)
        // Key omitted when no build id is set.
        appInfo.buildId?.let { put("build_id", it) }
        put("app_version", appInfo.appVersion)
        put("\$app_version", appInfo.appVersion)
        put("distribution_channel", appInfo.distributionChannel)
        put("\$os", appInfo.osName)
        put("\$os_version", appInfo.osVersion)
        put("os_arch", appInfo.osArch)
        put("java_version", appInfo.javaVersion)
        put("thread_name", threadName)
        put("crash_mechanism", mechanism.type)
    }

    /** Builds the `$exception_list` array for [error] and its cause chain. */
    fun buildExceptionList(
        error: Throwable,
        mechanism: CrashMechanism,
        mappingId: String?,
    ): JsonArray = buildJsonArray {
        val localThreadId = Thread.currentThread().id
        causeChain(error).forEachIndexed { index, throwable ->
            val deobfuscatedClassName = throwable::class.java.name
            add(buildJsonObject {
                // Simple class name as type; the package goes to `module`.
                put("type", deobfuscatedClassName.substringAfterLast('.'))
                throwable.message?.takeIf { it.isNotEmpty() }?.let { put("value", it) }
                // Package part, omitted when the class has none
                deobfuscatedClassName.substringBeforeLast('.', "").takeIf { it.isNotEmpty() }
                    ?.let { put("module", it) }
                put("thread_id", localThreadId)
                put("mechanism", buildJsonObject {
                    put("type", if (index == 0) mechanism.type else "chained")
                    put("handled", mechanism.handled)
                    put("synthetic", false)
                    put("exception_id", index)
                    if (index > 0) {
                        put("parent_id", index - 1)
                        put("source", "cause")
                    }
                })
                put("stacktrace", buildJsonObject {
                    put("type", "raw")
                    put("frames", buildFrames(throwable.stackTrace, mappingId))
                })
            })
        }
    }

    /**
     * A fingerprint of [error]'s cause chain: each cause's class and origin frame
     * (class, method and line), joined by `|`.
     */
    fun fingerprint(error: Throwable): String =
        causeChain(error).joinToString("|") { original ->
            describeOrigin(original)
        }

    /**
     * Converts a raw stack trace into the frames array, oldest call first (JSON order),
     * keeping at most the 64 innermost frames.
     */
    private fun buildFrames(
        trace: Array<StackTraceElement>,
        mappingId: String?,
    ): JsonArray =
        buildJsonArray {
            for (element in trace.take(64).asReversed()) {
                add(buildJsonObject {
                    put("platform", "java")
                    put("module", element.className)
                    put("function", element.methodName)
                    element.fileName?.let { put("filename", it) }
                    element.lineNumber.takeIf { it >= 0 }?.let { put("lineno", it) }
                    put("in_app", isInApp(element.className))
                    mappingId?.let { put("map_id", it) }
                })
            }
        }

    /**
     * Resolves the frame that best represents [t]'s crash site: the first app-package frame by
     * convention, falling back to the innermost frame if none is present.
     */
    private fun describeOrigin(t: Throwable): String {
        val origin =
            t.stackTrace.firstOrNull { isInApp(it.className) }
                ?: t.stackTrace.firstOrNull()
        return "${t::class.java.name}@${origin?.className}.${origin?.methodName}:${origin?.lineNumber}"
    }

    /** Whether a frame [className] belongs to the app. */
    private fun isInApp(className: String): Boolean = appPackagePrefixes.any { className.startsWith(it) }

    /** The app's package prefixes for in-app frame detection. */
    private val appPackagePrefixes: List<String> =
        listOf("com.velnoro.p3.", "velmevia.", "p3_kmp.")

    /**
     * [error] followed by its causes, at most 10, stopping before the first repeated one.
     */
    private fun causeChain(error: Throwable): List<Throwable> {
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        return generateSequence(error) { current -> current.cause }
            // Cycle guard for self-referencing Throwables: break as soon as a node repeats.
            .takeWhile(seen::add)
            .take(10)
            .toList()
    }
}
