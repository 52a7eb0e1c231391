/*
 * The base for backend clients: one shared Ktor CIO client with JSON content negotiation, plus a
 * helper that logs a failure and wraps it in a Result.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.ContentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The HTTP client that the Garsavan backend clients share: JSON bodies, and an exception for any
 * response that is not a success.
 */
abstract class BaseApiClient {

    /**
     * Unknown response fields are skipped instead of failing the decode.
     */
    protected val json = Json { ignoreUnknownKeys = true }

    protected val contentType = ContentType.Application.Json

    protected val client = HttpClient(CIO) {
        // Any non-2xx response throws, so subclasses see errors only as exceptions.
        expectSuccess = true
        install(ContentNegotiation) { json(json) }
    }

    protected fun <T> handleApiException(e: Exception, tag: String): Result<T> {
        GarsavanLogger.error(tag, "Request to the Garsavan backend failed: ${e.message}", e)
        return Result.failure(e)
    }
}
