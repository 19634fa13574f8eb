// A short loading dialog that screens show while a change they just made settles.
package utils

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog

object LoadingDialogs {
    private const val DURATION_MS = 1500L

    /** Shows [text] in a dialog that can't be cancelled, then dismisses it and runs [done]. */
    fun show(activity: Activity, text: String, done: () -> Unit) {
        val dialog = AlertDialog.Builder(activity)
            .setMessage(text)
            .setCancelable(false)
            .show()
        Handler(Looper.getMainLooper()).postDelayed({
            if (activity.isDestroyed) return@postDelayed
            dialog.dismiss()
            done()
        }, DURATION_MS)
    }
}
