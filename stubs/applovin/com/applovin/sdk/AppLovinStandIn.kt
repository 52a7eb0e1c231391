// Stand-in for the AppLovin MAX SDK: how its ads behave per ad unit, and the work that its ad
// classes share. Not part of the real SDK; tests and the example set the ad units here.
package com.applovin.sdk

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object AppLovinStandIn {
    private class AdUnitSettings(val revenue: Double, val networkName: String, val fill: Boolean)

    private val settings = ConcurrentHashMap<String, AdUnitSettings>()

    @Volatile
    internal var isInitialized = false

    /**
     * Every listener is called on the main looper, after the call that causes it has returned.
     */
    internal val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * An ad unit that is not set here fills, paying 0.001 per impression through "AppLovin".
     */
    @JvmStatic
    @JvmOverloads
    fun setAdUnit(adUnitId: String, revenue: Double = 0.001, networkName: String = "AppLovin", fill: Boolean = true) {
        settings[adUnitId] = AdUnitSettings(revenue, networkName, fill)
    }

    /**
     * What a load of the ad unit, started at startMillis (uptime), gives: a MaxAd or a MaxError.
     */
    internal fun loadResult(adUnitId: String, format: String, startMillis: Long): Any {
        val latency = SystemClock.uptimeMillis() - startMillis
        val unit = settings[adUnitId] ?: AdUnitSettings(0.001, "AppLovin", true)
        return when {
            !isInitialized -> MaxError(-5, "AppLovin SDK is not initialized", latency)
            !unit.fill -> MaxError(204, "No fill", latency)
            else -> MaxAd(adUnitId, format, unit.revenue, unit.networkName, null, UUID.randomUUID().toString(), latency)
        }
    }

    /**
     * An impression was paid: its revenue listener hears of it, and so does the communicator.
     */
    internal fun paid(ad: MaxAd, revenueListener: MaxAdRevenueListener?) {
        revenueListener?.onAdRevenuePaid(ad)
        val data = Bundle().apply {
            putDouble("revenue", ad.revenue)
            putString("network_name", ad.networkName)
            putString("max_ad_unit_id", ad.adUnitId)
            putString("ad_format", ad.format)
        }
        AppLovinCommunicator.getInstance().publish(AppLovinCommunicatorMessage(data, "max_revenue_events"))
    }
}
