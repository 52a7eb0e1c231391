// Stand-in for the AppLovin MAX SDK's banner view: a plain 50dp bar that loads as
// AppLovinStandIn says, pays its impression once loaded, and reports a click on it.
package com.applovin.mediation.ads

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinStandIn

class MaxAdView(val adUnitId: String, context: Context) : TextView(context) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private var loadedAd: MaxAd? = null

    @Volatile
    private var destroyed = false

    init {
        setHeight((50 * resources.displayMetrics.density).toInt())
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(230, 230, 230))
        setTextColor(Color.BLACK)
        setOnClickListener { loadedAd?.let { if (!destroyed) listener?.onAdClicked(it) } }
    }

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    /**
     * This stub loads once and never refreshes. A MAX banner keeps reloading on its own while
     * auto-refresh is on, which is the default.
     */
    fun loadAd() {
        val start = SystemClock.uptimeMillis()
        AppLovinStandIn.mainHandler.post {
            if (destroyed) return@post
            when (val result = AppLovinStandIn.loadResult(adUnitId, "BANNER", start)) {
                is MaxAd -> {
                    loadedAd = result
                    text = "Banner ad: ${result.networkName}"
                    listener?.onAdLoaded(result)
                    AppLovinStandIn.paid(result, revenueListener)
                }
                is MaxError -> listener?.onAdLoadFailed(adUnitId, result)
            }
        }
    }

    fun destroy() {
        destroyed = true
        listener = null
        revenueListener = null
    }
}
