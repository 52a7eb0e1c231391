/*
 * Whether initialize ended normally or with the user in holdout.
 */
package com.garsavan.ads.initialization

/**
 * HOLDOUT: the backend keeps this user out of ads.
 */
internal enum class InitializationType {
    NORMAL,
    HOLDOUT,
}
