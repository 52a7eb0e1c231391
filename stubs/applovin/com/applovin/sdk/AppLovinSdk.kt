// Stand-in for the AppLovin MAX SDK (an ad service that can't be had here): only the members
// that this project calls. See the README's "Stand-ins".
package com.applovin.sdk

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

class AppLovinSdk private constructor(context: Context) {

    /**
     * Read from the app's manifest meta-data "applovin.sdk.key", as an app declares it.
     */
    val sdkKey: String = runCatching {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("applovin.sdk.key")
    }.getOrNull().orEmpty()

    /**
     * Ads load only once the SDK is initialized.
     */
    fun initializeSdk(adUnitIds: List<String>) {
        Log.i("AppLovinSdk", "Initialized for ad units $adUnitIds")
        // This stub marks itself initialized at once and takes no listener. The MAX SDK
        // initializes asynchronously and reports completion to a listener.
        AppLovinStandIn.isInitialized = true
    }

    companion object {
        const val VERSION = "13.3.1"

        @Volatile
        private var instance: AppLovinSdk? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AppLovinSdk =
            instance ?: AppLovinSdk(context.applicationContext).also { instance = it }
    }
}
