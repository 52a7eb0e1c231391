package com.garsavan

/**
 * What initialize needs: the app's API key and id in the Garsavan platform, and the user's id.
 */
data class GarsavanInitConfig(
    val apiKey: String,
    val appId: String,
    val userId: String,
)
