/*
 * Checks how AdRulesImpl gates ad shows, and how ApplovinVersionParser compares versions. Each
 * rules instance takes its formats from a ConfigRepository whose other members fail the test if
 * they are called. It reads its time from the mutable now field. A test therefore moves the clock
 * by adding milliseconds to now between calls to logAdShown and canShowAd.
 */
package com.garsavan.ads

import com.garsavan.ads.GarsavanAdFormatType.BANNER
import com.garsavan.ads.GarsavanAdFormatType.INTER
import com.garsavan.ads.GarsavanAdFormatType.REWARD
import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import com.garsavan.ads.backend.model.AdFormatConfig
import com.garsavan.ads.backend.model.AdFormats
import com.garsavan.ads.backend.model.AdLimit
import com.garsavan.ads.backend.model.TimeUnit
import com.garsavan.ads.repository.ConfigRepository
import com.garsavan.ads.service.AdRulesImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * The clock is in milliseconds, as the 60_000 steps for one minute show. JUnit builds a new
     * instance for each test, so every test starts at this value.
     */
    private var now = 1_000_000L

    /**
     * The trailing lambda returns now each time it is read, so changing now changes the time the
     * rules see. Only adFormats is meant to be read; any other member throws through error().
     */
    private fun rules(adFormats: AdFormats?) = AdRulesImpl(object : ConfigRepository {
        override suspend fun initializeGarsavan() = error("not used")
        override suspend fun fetchAdUnitIds(adFormatType: GarsavanAdFormatType, requestId: String) = error("not used")
        override val REWARDED_INTERSTITIAL_FALLBACK_ENABLED = false
        override suspend fun getAdsConfiguration() = error("not used")
        override val adFormats = adFormats
    }) { now }

    @Test
    fun limitsCountTheShowsInsideTheirWindow() {
        // The limits allow two shows per minute and three per hour. The SECOND limit with a null
        // amount and a limit of 0 blocks nothing here, since a show is still allowed right after
        // the first one.
        val rules = rules(AdFormats(interstitial = AdFormatConfig(limits = listOf(
            AdLimit(TimeUnit.MINUTE, amount = 1, limit = 2),
            AdLimit(TimeUnit.HOUR, amount = 1, limit = 3),
            AdLimit(TimeUnit.SECOND, amount = null, limit = 0),
        ))))
        rules.logAdShown(INTER)
        assertTrue(rules.canShowAd(INTER))
        rules.logAdShown(INTER)
        assertFalse("2 shows within a minute", rules.canShowAd(INTER))
        now += 60_000
        // At now = 1,060,000 both shows logged at 1,000,000 are exactly 60,000 ms old, so the
        // minute window includes its edge.
        assertFalse("a show exactly one window ago still counts", rules.canShowAd(INTER))
        now += 1
        assertTrue(rules.canShowAd(INTER))
        rules.logAdShown(INTER)
        assertFalse("3 shows within an hour", rules.canShowAd(INTER))
        // now becomes 4,660,001. The shows at 1,000,000 have left the hour, and the one at
        // 1,060,001 is exactly an hour old and still counts. That is 1 show, under the limit of 3,
        // and none falls in the minute.
        now += 3_600_000
        assertTrue(rules.canShowAd(INTER))
    }

    @Test
    fun formatsWithoutConfigDisabledOrDelayed() {
        // With a null formats config every format is allowed.
        assertTrue("no formats config: all allowed", rules(null).canShowAd(REWARD))
        val rules = rules(AdFormats(
            interstitial = AdFormatConfig(enabled = false),
            rewarded = AdFormatConfig(firstShowDelay = 30),
        ))
        assertFalse(rules.canShowAd(INTER))
        // Once a formats config exists, a format with no entry of its own, here banner, is
        // blocked.
        assertFalse(rules.canShowAd(BANNER))
        assertFalse(rules.canShowAd(REWARD))
        // firstShowDelay is in seconds. Exactly 30,000 ms after these rules were built and first
        // asked, the rewarded show is allowed.
        now += 30_000
        assertTrue(rules.canShowAd(REWARD))
    }

    @Test
    fun versionsCompareByNumberAndPart() {
        assertTrue(ApplovinVersionParser("13.2").isVersionAtLeast(13, 2, 0))
        // Parts compare as numbers, so 10 beats 2; a missing patch counts as 0, as the line above
        // shows.
        assertTrue(ApplovinVersionParser("13.10.0").isVersionAtLeast(13, 2))
        assertTrue(ApplovinVersionParser("14.0.0").isVersionAtLeast(13, 9, 9))
        assertFalse(ApplovinVersionParser("12.9.9").isVersionAtLeast(13, 2))
        assertFalse(ApplovinVersionParser("13.2.1").isVersionAtLeast(13, 2, 2))
        // A version string that doesn't parse gives a major of 0.
        assertEquals(0, ApplovinVersionParser("beta").major)
    }
}
