package com.garsavan.ads.adapter.applovin

data class ApplovinVersionParser(private val applovinVersion: String) {
    // Split the version string into parts using the dot as a delimiter
    private val versionParts: List<String> = applovinVersion.split(".")

    // Extract the major, minor, and micro components of the version
    val major = versionParts.getOrNull(0)?.toIntOrNull() ?: 0
    /**
     * A missing or non-numeric part counts as 0.
     */
    val minor = versionParts.getOrNull(1)?.toIntOrNull() ?: 0
    val micro = versionParts.getOrNull(2)?.toIntOrNull() ?: 0

    // Compare the version to a target version
    fun isVersionAtLeast(
        targetMajor: Int,
        targetMinor: Int = 0,
        targetMicro: Int = 0
    ): Boolean {
        // Components are compared in order, and the first unequal one decides. "13.2" means
        // 13.2.0, so a 13.2.0 target passes, while "12.9.9" fails.
        return when {
            major > targetMajor -> true
            major < targetMajor -> false
            minor > targetMinor -> true
            minor < targetMinor -> false
            micro >= targetMicro -> true
            else -> false
        }
    }
}
