/*
 * Robolectric tests of GarsavanAds.initialize: the config calls it makes to the backend, repeated
 * and renewed initialization, the test user id system property, and the failures it reports for
 * empty fields, a refused key and a holdout user.
 */
package com.garsavan.ads

import com.garsavan.GarsavanInitConfig
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties

class InitializeTest : SdkTestBase() {

    @Test
    fun initializesAgainstTheBackendAndOnlyOnceUntilDeinitialized() {
        // Success is reported with true, and the attempt is tracked as sdkInitializeAttempt.
        assertEquals(listOf("onInitialized" to true), initialize().calls)
        awaitEvents("sdkInitializeAttempt")
        // The backend log shows both config requests, for ad units and for the ads configuration,
        // answered with 200.
        assertTrue(Backend.lines.contains("config adunits_applovin for app ads-app, user $userId: 200"))
        assertTrue(Backend.lines.contains("config ads_configuration for app ads-app, user $userId: 200"))

        val again = Recorder()
        GarsavanAds.initialize(GarsavanInitConfig("ads-key-0001", "ads-app", userId), RuntimeEnvironment.getApplication(), again)
        // A second initialize while already initialized reports success straight away, checked
        // without waiting.
        assertEquals(listOf("onInitialized" to true), again.calls)

        GarsavanAds.deinitialize()
        // After deinitialize, initialize runs again and a second attempt event is awaited.
        assertEquals(listOf("onInitialized" to true), initialize().calls)
        awaitEvents("sdkInitializeAttempt", 2)
    }

    @Test
    fun testUserIdPropertyReplacesTheUserId() {
        // This property, when set, replaces the user id given to initialize.
        ShadowSystemProperties.override("debug.garsavan.test_user_id", "$userId-qa")
        initialize(user = "ignored-user")
        waitUntil("the test user's attempt") { Backend.events("$userId-qa").isNotEmpty() }
        assertTrue(Backend.lines.contains("config adunits_applovin for app ads-app, user $userId-qa: 200"))
    }

    @Test
    fun failurePaths() {
        // Before any initialize has built the events repository: the failures are reported, and
        // tracking them throws nothing to the thread's uncaught exception handler.
        GarsavanAds::class.java.getDeclaredField("eventsRepository").apply { isAccessible = true }.set(null, null)
        val uncaught = CopyOnWriteArrayList<Throwable>()
        // Any exception that escapes to a thread is collected, and the handler is reset before the
        // test asserts that the list is empty.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        assertThrows(IllegalArgumentException::class.java) {
            GarsavanAds.initialize(GarsavanInitConfig("", "ads-app", userId), RuntimeEnvironment.getApplication(), Recorder())
        }
        val early = Recorder()
        GarsavanAds.loadInterstitial(early)
        GarsavanAds.showInterstitial(activity(), early)
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Both calls fail with the not-initialized text instead of throwing while tracking.
        assertEquals(listOf("onAdLoadFailed" to "SDK not initialized", "onAdShowFailed" to "SDK not initialized"), early.calls)
        assertEquals(emptyList<Throwable>(), uncaught)

        // A wrong key: refused by the backend, reported, and tracked.
        val refused = initialize(apiKey = "wrong-key-0000")
        // The backend's 401 appears in the failure reason.
        assertTrue((refused["onFailed"] as String).contains("401"))
        waitUntil("the refused sdkInitializeFailed") {
            // The failure event is sent with the same wrong key, so it shows up among the events
            // the backend refused.
            Backend.events(userId, "refused event (wrong X-API-KEY): ").any { it.string("eventType") == "sdkInitializeFailed" }
        }

        // A user in holdout: initialized without ads.
        assertEquals(listOf("onInitialized" to false), initialize(user = "holdout-user").calls)
        val holdout = Recorder()
        GarsavanAds.loadInterstitial(holdout)
        GarsavanAds.showRewarded(activity(), holdout)
        // Loads and shows for a holdout user fail with the holdout text.
        assertEquals(
            listOf("onAdLoadFailed" to "User in holdout group", "onAdShowFailed" to "User in holdout group"),
            holdout.calls
        )
        GarsavanAds.deinitialize()

        // An empty field.
        for (config in listOf(
            GarsavanInitConfig("", "ads-app", userId),
            GarsavanInitConfig("ads-key-0001", "", userId),
            GarsavanInitConfig("ads-key-0001", "ads-app", ""),
        )) {
            // Each of the three fields is checked on its own.
            assertThrows(IllegalArgumentException::class.java) {
                GarsavanAds.initialize(config, RuntimeEnvironment.getApplication(), Recorder())
            }
        }
    }
}
