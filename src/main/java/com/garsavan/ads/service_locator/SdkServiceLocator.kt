/*
 * A process-wide holder of SDK services; the lateinit fields throw if they are read before
 * initialize sets them.
 */
package com.garsavan.ads.service_locator

import android.content.Context
import com.applovin.sdk.AppLovinSdk
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.repository.EventsRepository
import com.garsavan.ads.service.AdRules
import com.garsavan.ads.service.RequestIdGenerator
import com.garsavan.ads.service.TimeProvider
import java.util.UUID

/**
 * The SDK's shared parts. context and the repositories are set by GarsavanAds.initialize.
 */
object SdkServiceLocator {
    lateinit var context: Context

    val timeProvider = TimeProvider { System.currentTimeMillis() }

    lateinit var eventsRepository: EventsRepository

    internal lateinit var configRepository: ConfigRepository

    internal lateinit var adRules: AdRules

    /**
     * Lazy and reads context, so it must not be touched before context is set; the instance is
     * kept after that.
     */
    val applovinSdk: AppLovinSdk by lazy { AppLovinSdk.getInstance(context) }

    /**
     * Each call returns a new random UUID string.
     */
    val requestIdGenerator = RequestIdGenerator { UUID.randomUUID().toString() }
}
