// Debug logging to Android's log.
package utils

import android.util.Log

object Logger {
    fun log(tag: String, message: String) {
        Log.d(tag, message)
    }
}
