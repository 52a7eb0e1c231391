// Stand-in for the AppLovin MAX SDK's fullscreen ads: a load fills unless AppLovinStandIn says
// not to; a show puts a plain view over the activity that reports a click on it and its close.
package com.applovin.mediation.ads

import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.sdk.AppLovinStandIn

abstract class MaxFullscreenAd internal constructor(val adUnitId: String, private val format: String) {
    private var listener: MaxAdListener? = null
    private var revenueListener: MaxAdRevenueListener? = null
    private val extraParameters = mutableMapOf<String, String>()

    @Volatile
    private var loadedAd: MaxAd? = null

    val isReady: Boolean get() = loadedAd != null

    fun setListener(listener: MaxAdListener) {
        this.listener = listener
    }

    fun setRevenueListener(listener: MaxAdRevenueListener) {
        revenueListener = listener
    }

    /**
     * This stub stores the parameter but never reads it, so no key changes how the ad loads or
     * shows. The MAX SDK acts on the extra parameters it recognizes.
     */
    fun setExtraParameter(key: String, value: String) {
        extraParameters[key] = value
    }

    fun loadAd() {
        val start = SystemClock.uptimeMillis()
        AppLovinStandIn.mainHandler.post {
            when (val result = AppLovinStandIn.loadResult(adUnitId, format, start)) {
                is MaxAd -> {
                    loadedAd = result
                    listener?.onAdLoaded(result)
                }
                is MaxError -> listener?.onAdLoadFailed(adUnitId, result)
            }
        }
    }

    fun showAd(activity: Activity) {
        val ad = loadedAd
        loadedAd = null
        AppLovinStandIn.mainHandler.post {
            if (ad == null) {
                val notReady = MaxAd(adUnitId, format, 0.0, "", null, null, 0)
                listener?.onAdDisplayFailed(notReady, MaxError(-24, "Ad is not ready", 0))
                return@post
            }
            activity.addContentView(adView(activity, ad), FrameLayout.LayoutParams(MATCH, MATCH))
            listener?.onAdDisplayed(ad)
            AppLovinStandIn.paid(ad, revenueListener)
        }
    }

    private fun adView(activity: Activity, ad: MaxAd): FrameLayout {
        val frame = FrameLayout(activity)
        frame.setBackgroundColor(Color.rgb(20, 40, 90))
        frame.addView(TextView(activity).apply {
            text = "$format ad: ${ad.networkName}"
            contentDescription = "MAX ad ${ad.adUnitId}"
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setOnClickListener { listener?.onAdClicked(ad) }
        }, FrameLayout.LayoutParams(MATCH, MATCH))
        frame.addView(Button(activity).apply {
            text = "Close"
            setOnClickListener {
                (frame.parent as? ViewGroup)?.removeView(frame)
                (listener as? MaxRewardedAdListener)?.onUserRewarded(ad, MaxReward("reward", 1))
                listener?.onAdHidden(ad)
            }
        }, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END))
        return frame
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
