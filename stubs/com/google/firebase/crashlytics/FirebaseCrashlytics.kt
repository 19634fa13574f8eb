/* Stand-in for Firebase Crashlytics: writes what would be reported to the log, sends nothing. */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "recorded", throwable)
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun setUserId(id: String) {
        Log.i(TAG, "user id $id")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
