package com.velnoro.network

import io.ktor.client.HttpClientConfig

/** Installs [HttpResponseRecorderPlugin] with the given configuration. */
fun HttpClientConfig<*>.installRecorder(configure: HttpResponseRecorderPlugin.PluginConfig.() -> Unit) {
    // Runs configure with the plugin's PluginConfig as receiver.
    install(HttpResponseRecorderPlugin.clientPlugin) { configure() }
}
