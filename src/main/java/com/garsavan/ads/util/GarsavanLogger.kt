package com.garsavan.ads.util

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

internal object GarsavanLogger {

    interface Adb {
        var isLogsPropertyEnabled: Boolean
    }

    interface LoggerListener {
        fun onLog(tag: String, msg: String)
    }

    private class AdbImpl: Adb {

        companion object {
            private const val PROPERTY_GARSAVAN_ENABLE_LOGS = "debug.garsavan.internal_logging"
        }

        @Volatile
        override var isLogsPropertyEnabled: Boolean = false

        init {
            // The property is read off the calling thread. Until that read finishes the flag stays
            // false, so early logs show only if enableLogs or forceLogging is set.
            thread {
                isLogsPropertyEnabled = canShowLogs()
            }
        }

        private fun canShowLogs(): Boolean =
            AndroidHandler.getAndroidSystemProperty(PROPERTY_GARSAVAN_ENABLE_LOGS).toBoolean()
    }

    private const val TAG = "Garsavan"

    @JvmStatic
    var enableLogs: Boolean = false

    private val isLoggingEnabled: Boolean
        get() = adb.isLogsPropertyEnabled || enableLogs

    /**
     * The handler is bound to the main Looper, so a listener callback is posted there from any
     * thread. It is never created while there are no listeners.
     */
    private val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private val adb: Adb by lazy { AdbImpl() }
    private val listeners = CopyOnWriteArraySet<LoggerListener>()

    @JvmStatic
    fun addListener (loggerListener: LoggerListener) {
        listeners.add(loggerListener)
    }

    @JvmStatic
    fun removeListener (loggerListener: LoggerListener) {
        listeners.remove(loggerListener)
    }

    /**
     * debug writes to logcat only; listeners are not notified.
     */
    fun debug(tag: String = TAG, msg: String, forceLogging: Boolean = false) {
        if(!isLoggingEnabled && !forceLogging) {
            return
        }
        Log.d(postfixWithTagName(tag), prefixWithMethodName(msg))
    }

    @JvmStatic
    @JvmOverloads
    fun info(tag: String, msg: String, forceLogging: Boolean = false) {
        if(!isLoggingEnabled && !forceLogging) {
            return
        }
        val tagWithPrefix = postfixWithTagName(tag)
        val msgWithPrefix = prefixWithMethodName(msg)
        Log.i(tagWithPrefix, msgWithPrefix)
        fireListeners(tagWithPrefix, msgWithPrefix)
    }

    fun warn(tag: String = TAG, msg: String, exception: Throwable? = null, forceLogging: Boolean = false) {
        if(!isLoggingEnabled && !forceLogging) {
            return
        }
        val tagWithPrefix = postfixWithTagName(tag)
        val msgWithPrefix = prefixWithMethodName(msg)
        Log.w(tagWithPrefix, msgWithPrefix, exception)
        fireListeners(tagWithPrefix, msgWithPrefix)
    }

    fun error(tag: String = TAG, msg: String, exception: Throwable? = null, forceLogging: Boolean = false) {
        if(!isLoggingEnabled && !forceLogging) {
            return
        }
        val tagWithPrefix = postfixWithTagName(tag)
        val msgWithPrefix = prefixWithMethodName(msg)
        Log.e(tagWithPrefix, msgWithPrefix, exception)
        fireListeners(tagWithPrefix, msgWithPrefix)
    }

    /**
     * Always logs under the "==tlog==" tag, regardless of whether logging is enabled.
     */
    @JvmStatic
    @JvmOverloads
    fun tlog(msg: String, throwable: Throwable? = null) {
        // The given throwable is changed in place, so the caller also sees the filtered trace. If
        // no frames match, the trace is left empty.
        throwable?.let {
            val stackTrace = it.stackTrace
            val filteredStackTrace = stackTrace.filter { element ->
                // filter stack trace to keep only SDK classes
                element.className.startsWith("com.garsavan")
            }.toTypedArray()
            it.stackTrace = filteredStackTrace
        }
        Log.i("==tlog==", prefixWithMethodName(msg), throwable)
    }

    private fun getCallingMethodName(): String {
        val callerFrame = findMostRelevantStackTrace(getStackTraceElements())
        val className = callerFrame.className
        val methodName = callerFrame.methodName

        // For a coroutine lambda, "a.Foo$load$1" becomes "load". For emit, "Foo$collect$2" becomes
        // "collect".
        return when (methodName) {
            "invokeSuspend" -> className.removeSuffix("$1").substringAfterLast("$") // It is a lambda
            "emit" -> extractBetweenDollars(className)
            else -> methodName
        }
    }

    private fun extractBetweenDollars(input: String): String {
        val firstDollarIndex = input.indexOf('$')
        // Throwing here is caught in prefixWithMethodName, which then returns the message without
        // a prefix.
        check(firstDollarIndex != -1)

        val secondDollarIndex = input.indexOf('$', firstDollarIndex + 1)
        check(secondDollarIndex != -1)

        return input.substring(firstDollarIndex + 1, secondDollarIndex)
    }

    private fun postfixWithTagName(tag: String): String {
        // Tags that already contain "Garsavan", in any case, are kept as they are. Otherwise, a
        // caller under com.garsavan turns "AdLoader" into "AdLoaderGarsavan". For this reason,
        // fireListeners' second pass leaves an already-suffixed tag unchanged.
        return if (!tag.contains("Garsavan", true)) {
            val stackTraceElements = getStackTraceElements()
            val className = findMostRelevantStackTrace(stackTraceElements).className
            if (className.startsWith("com.garsavan")) tag + "Garsavan" else tag
        } else tag
    }

    private fun prefixWithMethodName(msg: String): String {
        return try {
            "[${getCallingMethodName()}] $msg"
        } catch (exception: Exception) {
            msg
        }
    }

    private fun findMostRelevantStackTrace(stackTraceArray: Array<StackTraceElement>): StackTraceElement {
        stackTraceArray.forEach {
            // The first frames belong to this logger, because the trace starts inside
            // getStackTraceElements. The first frame from any other class is treated as the
            // caller.
            if (it.className != javaClass.canonicalName) {
                return it
            }
        }
        // As fallback return first item
        return stackTraceArray.first()
    }

    private fun getStackTraceElements(): Array<StackTraceElement> {
        return Throwable().stackTrace
    }

    private fun fireListeners(tag: String, msg: String) {
        listeners.forEach { listener ->
            uiHandler.post {
                listener.onLog(postfixWithTagName(tag), msg)
            }
        }
    }

}
