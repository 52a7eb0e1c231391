/*
 * Posts requests to a single per-app configuration endpoint and returns each reply as a Result.
 * Both suspend methods switch to the IO dispatcher and send the same API key header, content type
 * and nullable request body. They differ only in the "keys" query parameter and in how the reply
 * is decoded. Any exception raised while sending or parsing is caught and passed to
 * handleApiException from BaseApiClient, which builds the returned value.
 */
package com.garsavan.ads.backend

import com.garsavan.ads.backend.model.AdUnit
import com.garsavan.ads.backend.model.AdUnitsResponse
import com.garsavan.ads.backend.model.AdsConfigurationRequest
import com.garsavan.ads.backend.model.AdsConfigurationResponse
import com.garsavan.ads.backend.model.ConfigRequest
import com.garsavan.ads.backend.model.ConfigResponse
import com.garsavan.ads.backend.model.ConfigServiceResponse
import com.garsavan.ads.coroutines.DispatcherProvider
import com.garsavan.ads.util.GarsavanLogger
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import kotlinx.coroutines.withContext

/**
 * Client for fetching Applovin ad units and the ads configuration from the Garsavan backend.
 */
internal class ConfigApiClient(
    private val apiKey: String,
    appId: String,
    baseEndpoint: String
) : BaseApiClient() {

    /**
     * Built once at construction, so every call from this instance targets the same app; an appId
     * of a1 yields <baseEndpoint>/configs/v1/apps/a1.
     */
    private val url = "$baseEndpoint/configs/v1/apps/$appId"

    /**
     * Fetches the ad units configuration.
     *
     * @param configRequest The request sent as the body of the call.
     * @return Result containing ConfigResponse on success, or exception on failure.
     */
    suspend fun sendRequest(
        configRequest: ConfigRequest?,
    ): Result<ConfigResponse> =
        withContext(DispatcherProvider().io) {
            return@withContext try {
                GarsavanLogger.info(TAG, "Sending request with body:\n${configRequest}")

                val httpResponse: HttpResponse = client.post(url) {
                    // Asks for the adunits_applovin key, which is the field the null check below
                    // requires in the reply.
                    parameter("keys", DEFAULT_KEYS)
                    contentType(contentType)
                    // The key is sent on every request as a header, never in the URL or the body.
                    header(API_KEY_HEADER, apiKey)
                    setBody(configRequest)
                }
                // The raw text is decoded with the base client's json instance rather than
                // body<T>(), so the reply is parsed into the wider ConfigServiceResponse before
                // the Applovin field is checked.
                val jsonBody = httpResponse.bodyAsText()
                val parsedResponse = json.decodeFromString<ConfigServiceResponse>(jsonBody)

                // A reply that parses but lacks this field becomes a failure Result, so callers
                // never receive a ConfigResponse wrapping null.
                if (parsedResponse.adunitsApplovin != null) {
                    val configResponse = ConfigResponse(parsedResponse.adunitsApplovin)
                    Result.success(configResponse)
                } else {
                    GarsavanLogger.error(
                        TAG,
                        "Empty Applovin bid floors key. Is the application configured correctly in the Garsavan platform?"
                    )
                    Result.failure(Exception("Empty Applovin bid floors config key"))
                }

            } catch (e: Exception) {
                handleApiException<ConfigResponse>(e, TAG)
            }
        }

    /**
     * Fetches the ads configuration from the Garsavan platform.
     *
     * @param adsConfigurationRequest The request sent as the body of the call.
     * @return Result containing AdsConfigurationResponse on success, or exception on failure.
     */
    suspend fun fetchAdsConfiguration(
        adsConfigurationRequest: AdsConfigurationRequest?,
    ): Result<AdsConfigurationResponse> =
        withContext(DispatcherProvider().io) {
            return@withContext try {
                GarsavanLogger.info(TAG, "Fetching ads configuration from $url")

                val httpResponse: HttpResponse = client.post(url) {
                    // Only the query key differs from sendRequest; the endpoint, header and
                    // content type are shared.
                    parameter("keys", KEYS_ADS_CONFIGURATION)
                    contentType(contentType)
                    header(API_KEY_HEADER, apiKey)
                    setBody(adsConfigurationRequest)
                }

                // Unlike sendRequest, decoding goes through Ktor's body<T>() with the client's
                // configured converters, and no field of the result is checked before success is
                // returned.
                val parsedResponse = httpResponse.body<AdsConfigurationResponse>()

                Result.success(parsedResponse)

            } catch (e: Exception) {
                handleApiException<AdsConfigurationResponse>(e, TAG)
            }
        }

    companion object {
        /**
         * Internal rather than private, so code elsewhere in the module can reuse the same header
         * name.
         */
        internal const val API_KEY_HEADER = "X-API-KEY"
        private const val DEFAULT_KEYS = "adunits_applovin"
        private const val KEYS_ADS_CONFIGURATION = "ads_configuration"

        private val TEST_INTERSTITIAL_CONFIG_RESPONSE = ConfigResponse(
            AdUnitsResponse(
                adUnits = listOf(
                    AdUnit("bde460c060b9a272", 35000L),
                    AdUnit("37f4c63d4e3723e6", 35000L),
                    AdUnit("8c63ff91a4a47584", 35000L)
                ),
                enableIabgppApplications = false
            ),
        )

        private const val TAG = "ConfigApiClient"
    }
}
