/*
 * The contract for one AppLovin MAX fullscreen ad unit: load it, check isReady, then show it and
 * collect the flow of ShowEvents; destroy releases it.
 */
package com.garsavan.ads.adapter.applovin

import android.app.Activity
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.adapter.ShowEvent
import kotlin.time.Duration
import kotlinx.coroutines.flow.Flow

/**
 * One AppLovin MAX fullscreen ad unit.
 */
internal interface ApplovinAd : GarsavanAdInternal {
    val loadTimeout: Duration
    /**
     * Mutable so that a load can stamp its request id, which toGarsavanAd copies into the ad.
     */
    override var requestId: String
    val isReady: Boolean
    val loadErrorMsg: String?
    val showErrorMsg: String?

    /**
     * true once the ad has loaded, false when its load failed.
     */
    suspend fun loadAd(): Boolean

    /**
     * The events of this show, from the listeners of the ad.
     */
    fun showAd(activity: Activity): Flow<ShowEvent>

    fun destroy()
}
