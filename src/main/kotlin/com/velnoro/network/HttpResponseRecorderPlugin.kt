/*
 * Records Ktor client HTTP exchanges as pretty-printed JSON files. When enabled, an interceptor in
 * the receive pipeline's After phase runs for each response. It checks shouldRecord and then a
 * non-blank key, and snapshots the request and response. It then launches the write on a
 * plugin-owned scope and lets the pipeline continue without waiting. The file name comes from
 * fileNamer, or from buildFileName if that throws, with an optional folder prefix; the key is
 * passed as the write directory.
 */
package com.velnoro.network

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.statement.HttpReceivePipeline
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Url
import io.ktor.http.contentType
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Ktor client plugin that records HTTP responses into JSON files.
 * Each file contains the Request (method, url, selected headers)
 * and the Response (status, content-type, selected headers, body). File names can be prefixed
 * by setting the `folder` option.
 */
/**
 * Writes files as: `<folder>__<METHOD>__<host>[_<port>]<path>[?<query>].json`, sanitized.
 * Folder is optional; if empty/null it's omitted.
 * Recording only happens when `enabled = true`.
 */
object HttpResponseRecorderPlugin {
    /**
     * Enabled and coroutineContext are read once at install time, while the lambdas are called
     * again for each response.
     */
    class PluginConfig {
        var enabled: Boolean = false
        var keyProvider: () -> String? = { null }
        var folder: String? = null
        var fileNamer: (HttpMethod, Url) -> String = { method, url ->
            HttpResponseRecorderPlugin.buildFileName(method, url)
        }
        var json: Json = Json { prettyPrint = true }
        var coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Default
        /**
         * Counted in characters of the decoded text, not bytes; longer bodies are cut to their
         * first this-many characters.
         */
        var maxBodyLength: Int = 2_000_000 // body length cap
        var shouldRecord: (HttpResponse) -> Boolean = { true }
        /**
         * Only these names are copied from request and response headers; names with missing or
         * blank values are left out.
         */
        var headerNames: Set<String> = setOf(
            HttpHeaders.ContentType,
        )
    }

    @Serializable
    data class RecordedResponse(
        val status: Int,
        @SerialName("content_type")
        val contentType: String? = null,
        val headers: Map<String, String> = emptyMap(),
        val body: String,
    )

    @Serializable
    data class RecordedRequest(
        val method: String,
        val url: String,
        val headers: Map<String, String> = emptyMap(),
    )

    /**
     * Serialized with the config's Json as an object with request and response keys, the content
     * type appearing as content_type.
     */
    @Serializable
    data class RecordedExchange(
        val request: RecordedRequest,
        val response: RecordedResponse,
    )

    val clientPlugin: ClientPlugin<PluginConfig> = createClientPlugin(
        name = "HttpResponseRecorder",
        createConfiguration = ::PluginConfig,
    ) {
        /**
         * When disabled no interceptor is installed, so the plugin does nothing for this client.
         */
        if (!pluginConfig.enabled) return@createClientPlugin
        runCatching { println("[HttpResponseRecorder] ENABLED") }

        val scope = CoroutineScope(pluginConfig.coroutineContext)
        val pluginConfig = this.pluginConfig

        client.receivePipeline.intercept(HttpReceivePipeline.Phases.After) {
            val response = this.subject

            //default filter gate
            if (!pluginConfig.shouldRecord(response)) {
                proceed();
                return@intercept
            }

            // key gate
            val key = pluginConfig.keyProvider()?.trim().orEmpty()
            // The provider is called per response and its result trimmed, so null, empty and
            // whitespace-only keys all skip the write.
            if (key.isBlank()) {
                // no key -> no file write
                proceed();
                return@intercept
            }
            // debug logging
            runCatching { println("[HttpResponseRecorder] recording ${response.call.request.method.value} ${response.call.request.url} -> ${response.status.value} into '$key'") }

            // A failure while reading the body records an empty body instead of dropping the
            // exchange.
            val bodyString = runCatching { response.bodyAsText() }.getOrNull().orEmpty()
            val safeBody = if (bodyString.length > pluginConfig.maxBodyLength) {
                bodyString.take(pluginConfig.maxBodyLength)
            } else bodyString

            val method = response.call.request.method
            val url = response.call.request.url

            // A throwing custom namer falls back to the default naming.
            val baseFile = runCatching { pluginConfig.fileNamer(method, url) }
                .getOrElse { buildFileName(method, url) }

            // A blank folder counts as none; folder run1 gives run1__<baseFile>.json.
            val folder = pluginConfig.folder?.trim()?.takeIf { it.isNotBlank() }
            val fileName = if (folder != null)
                "${folder}__${baseFile}.json" else "${baseFile}.json"

            val recordedReq = RecordedRequest(
                method = method.value,
                url = url.toString(),
                headers = buildHeaders(pluginConfig) { name ->
                    response.call.request.headers[name]
                }
            )

            val recordedRes = RecordedResponse(
                status = response.status.value,
                contentType = response.contentType()?.toString(),
                headers = buildHeaders(pluginConfig) { name ->
                    response.headers[name]
                },
                body = safeBody
            )

            val exchange = RecordedExchange(recordedReq, recordedRes)
            // The write is not awaited, so the response continues at once; any exception from the
            // write is caught and discarded.
            scope.launch {
                runCatching {
                    writeExchangeAtomically(
                        dir = key,
                        fileName = fileName,
                        json = pluginConfig.json,
                        exchange = exchange
                    )
                }
            }

            proceed()
        }

    }
    private fun buildFileName(method: HttpMethod, url: Url): String {
        val host = url.host
        // The suffix appears only for an explicit non-default port: http on 8080 adds _8080, https
        // on 443 adds nothing.
        val port = if (url.port != 0 && url.port != url.protocol.defaultPort) "_${url.port}" else ""
        val path = url.encodedPath // keep encoded

        val sb = buildString {
            append(method.value.uppercase())
            append("__")
            append(host).append(port)
            append(path)
            if (url.encodedQuery.isNotBlank()) {
                append("?")
                append(url.encodedQuery)
            }
        }

        // sanitize: strip scheme and replace invalid filename chars
        val schemeless = sb.replace("https://", "").replace("http://", "")
        // Each run of characters outside letters, digits, dot, underscore and hyphen becomes one
        // underscore, so GET__api.example.com_8080/v1/items?a=1 turns into
        // GET__api.example.com_8080_v1_items_a_1.
        val sanitized  = schemeless.replace(Regex("[^A-Za-z0-9._-]+"), "_")
        val trimmed    = sanitized.trim('_')

        // cap filename length (filesystem-safe)
        val max = 180
        // Names longer than 180 characters keep only their first 180.
        return if (trimmed.length > max) trimmed.take(max) else trimmed
    }



    /**
     * Shared by request and response: the lambda supplies the lookup, and only configured names
     * with non-blank values are kept.
     */
    private fun buildHeaders(
        config: PluginConfig,
        value: (String) -> String?): Map<String, String> =
        config
        .headerNames
        .mapNotNull { name ->
            value(name)
                ?.takeIf { it.isNotBlank() }
                ?.let { name to  it }
        }
        .toMap()
}
