/*
 * Returns the player ID to use: a non-blank value of the debug system property replaces the given
 * userId, which is otherwise returned unchanged, and the chosen source is logged.
 */
package com.garsavan.ads.util

/**
 * Utility to resolve the test user ID based on system properties.
 */
object TestUserUtil {
    const val TAG = "TEST_USER_UTIL"

    const val TEST_USER_ID_PROP = "debug.garsavan.test_user_id"


    fun resolvePlayerId(userId: String): String {
        val systemPropId = AndroidHandler.getAndroidSystemProperty(TEST_USER_ID_PROP)
        // Null, empty and whitespace-only property values all fall through to the provided userId.
        if (!systemPropId.isNullOrBlank()) {
            GarsavanLogger.debug(TAG, "Using test user ID from system property: $systemPropId")
            return systemPropId
        }

        GarsavanLogger.debug(TAG, "System property '$TEST_USER_ID_PROP' not found or empty via reflection. Using provided userId: $userId")
        return userId
    }
}
