/* Stand-in for Google Analytics for Firebase: writes each event and user id to the log, sends nothing. */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event $name ${params?.keySet()?.associateWith { params.get(it) } ?: ""}")
    }

    fun setUserId(id: String?) {
        Log.i(TAG, "user id $id")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "user property $name=$value")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
