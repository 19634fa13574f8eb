/* Stand-in for FirebaseUI Auth's AuthMethodPickerLayout: taken by the sign-in builder, not shown by the stand-in. */
package com.firebase.ui.auth

class AuthMethodPickerLayout private constructor(val mainLayout: Int) {
    class Builder(private val mainLayout: Int) {
        fun setGoogleButtonId(googleButton: Int) = this
        fun setEmailButtonId(emailButton: Int) = this
        fun setFacebookButtonId(facebookButton: Int) = this
        fun build() = AuthMethodPickerLayout(mainLayout)
    }
}
