/*
 * A clock for timing, replaceable behind this single-method interface.
 */
package com.garsavan.ads.service

fun interface TimeProvider {
    fun currentTimeMillis(): Long
}
