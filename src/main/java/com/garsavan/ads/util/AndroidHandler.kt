/*
 * Android helpers: createHandler binds a Handler to the calling thread's Looper or throws
 * IllegalStateException.
 */
package com.garsavan.ads.util

import android.os.Handler
import android.os.Looper
import android.text.TextUtils

internal object AndroidHandler {
    fun createHandler(): Handler  {
        val myLooper = Looper.myLooper()
        check(myLooper != null) {
            "Can't create handler inside thread ${Thread.currentThread()} that has not called Looper.prepare()"
        }
        return Handler(myLooper)
    }

    fun getAndroidSystemProperty(key: String): String? {
        return try {
            // Reads a system property by reflection; an empty value or any exception yields null.
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)
            val value = get.invoke(null, key) as String
            if (!TextUtils.isEmpty(value)) {
                value
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
    }
}
