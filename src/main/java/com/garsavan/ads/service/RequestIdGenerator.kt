/*
 * Produces a fresh request id string on each call.
 */
package com.garsavan.ads.service

fun interface RequestIdGenerator {
    operator fun invoke(): String
}
