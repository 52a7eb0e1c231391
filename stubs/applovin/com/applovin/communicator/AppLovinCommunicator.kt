// Stand-in for the AppLovin SDK's communicator: subscribers hear the messages published on
// their topics. Only what this project calls, and the publish that the stand-in's ads use.
package com.applovin.communicator

import android.content.Context
import android.os.Bundle

class AppLovinCommunicatorMessage(val messageData: Bundle, val topic: String)

interface AppLovinCommunicatorSubscriber {
    fun getCommunicatorId(): String

    fun onMessageReceived(message: AppLovinCommunicatorMessage)
}

class AppLovinCommunicator private constructor() {
    private val subscribers = mutableListOf<Pair<AppLovinCommunicatorSubscriber, String>>()

    @Synchronized
    fun subscribe(subscriber: AppLovinCommunicatorSubscriber, topic: String) {
        subscribers += subscriber to topic
    }

    internal fun publish(message: AppLovinCommunicatorMessage) {
        synchronized(this) { subscribers.filter { it.second == message.topic } }
            .forEach { it.first.onMessageReceived(message) }
    }

    companion object {
        private val instance = AppLovinCommunicator()

        @JvmStatic
        fun getInstance() = instance

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
