/*
 * Callback for the result of initialize: success, holdout, or failure reason.
 */
package com.garsavan

interface GarsavanInitCallback {
    /**
     * isSuccess is false for a user in the holdout group.
     */
    fun onInitialized(isSuccess: Boolean)

    fun onFailed(reason: String)
}
