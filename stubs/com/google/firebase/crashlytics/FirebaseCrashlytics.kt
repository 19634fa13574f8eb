// Stand-in for Firebase Crashlytics (not served); placeholder until the Firebase stand-ins land: logs to Android's log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics {
    fun recordException(throwable: Throwable) {
        Log.w("FirebaseCrashlytics", throwable)
    }

    companion object {
        private val instance = FirebaseCrashlytics()
        @JvmStatic fun getInstance() = instance
    }
}
