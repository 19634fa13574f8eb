/* Stand-in for FirebaseUI Auth's IdpResponse and FirebaseUiException: what a sign-in flow gives back. */
package com.firebase.ui.auth

import android.content.Intent

/**
 * This stub carries only the new-user flag, the email and the error; the real IdpResponse also
 * gives the provider type, the tokens and the user.
 */
class IdpResponse internal constructor(val isNewUser: Boolean, val email: String?, val error: FirebaseUiException?) {

    internal fun toIntent(): Intent = Intent()
        .putExtra(EXTRA_NEW_USER, isNewUser)
        .putExtra(EXTRA_EMAIL, email)
        .putExtra(EXTRA_ERROR_CODE, error?.errorCode ?: NO_ERROR)

    companion object {
        private const val EXTRA_NEW_USER = "extra_new_user"
        private const val EXTRA_EMAIL = "extra_email"
        private const val EXTRA_ERROR_CODE = "extra_error_code"
        private const val NO_ERROR = -1

        @JvmStatic
        fun fromResultIntent(resultIntent: Intent?): IdpResponse? {
            if (resultIntent == null || !resultIntent.hasExtra(EXTRA_ERROR_CODE)) return null
            val code = resultIntent.getIntExtra(EXTRA_ERROR_CODE, NO_ERROR)
            return IdpResponse(resultIntent.getBooleanExtra(EXTRA_NEW_USER, false), resultIntent.getStringExtra(EXTRA_EMAIL),
                if (code == NO_ERROR) null else FirebaseUiException(code))
        }
    }
}

class FirebaseUiException(val errorCode: Int) : Exception("FirebaseUI error $errorCode")
