package com.velnoro.p3.domain.update

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class HttpUpdateChecker(
    private val httpClient: HttpClient,
    private val json: Json,
    private val localVersion: String,
    private val latestVersionUrl: String,
) : UpdateChecker2 {
    override suspend fun checkForUpdate(): UpdateCheckResult = try {
        val response = httpClient.get(latestVersionUrl)
        val body = response.bodyAsText()
        val info = json.decodeFromString<LatestVersionInfo>(body)
        if (Version.isNewerThan(info.version, localVersion)) {
            UpdateCheckResult.UpdateAvailable(info)
        } else {
            UpdateCheckResult.NoUpdate(info.version)
        }
    } catch (e: CancellationException) {
        // Rethrowing lets coroutine cancellation propagate instead of becoming an Error result.
        throw e
    } catch (e: Throwable) {
        // Network, HTTP body and JSON decode failures all end up here; the text names the
        // exception's class too, since many (an unknown host, a refused connection) carry no message.
        UpdateCheckResult.Error(e.toString())
    }

    companion object
}
