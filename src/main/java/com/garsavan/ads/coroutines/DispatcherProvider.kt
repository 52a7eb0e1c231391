/*
 * Names the IO and unconfined dispatchers that the SDK switches to.
 */
package com.garsavan.ads.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class DispatcherProvider {
    val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
    val io: CoroutineDispatcher = Dispatchers.IO
}
