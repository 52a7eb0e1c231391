/*
 * Supplies the device's country code as a callable.
 */
package com.garsavan.ads.service

fun interface CountryCodeProvider {
    operator fun invoke(): String
}
