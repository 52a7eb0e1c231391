/*
 * Picks the gateway base URL from an application id, sending one special id to the dev gateway and
 * every other id to production.
 */
package com.garsavan.ads.initialization

import com.garsavan.ads.util.GarsavanLogger

internal enum class ProdOrDevEnvironment(private val url: String) {
    PROD("https://api-gateway.prod-eu.adsdk.example"),
    DEV("https://api-gateway.dev.adsdk.example");

    /**
     * The receiver constant plays no part: PROD.provide and DEV.provide return the same URL for
     * the same id.
     */
    fun provide(appId: String): String =
        if (appId == "DEV_ACCOUNT_ID") {
            GarsavanLogger.warn(TAG, "Detected account $appId, using dev environment")
            DEV.url
        } else {
            PROD.url
        }

    companion object {
        private const val TAG = "ProdOrDevEnvironment"
    }
}
