/*
 * Stand-in for FirebaseUI Auth's AuthUI: its sign-in intent opens KickoffActivity, the stand-in's
 * own sign-in screen (a name and an email make that account the current FirebaseAuth user). The
 * providers, logo, terms links, custom layout and Smart Lock settings are taken and not used.
 */
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    fun signOut(context: Context): Task<Void?> {
        FirebaseAuth.getInstance().signOut()
        return Tasks.forResult(null)
    }

    class IdpConfig private constructor(val providerId: String) {
        class EmailBuilder {
            fun build() = IdpConfig("password")
        }

        class GoogleBuilder {
            fun build() = IdpConfig("google.com")
        }

        class FacebookBuilder {
            fun build() = IdpConfig("facebook.com")
        }
    }

    class SignInIntentBuilder internal constructor() {
        private var theme = 0

        fun setAvailableProviders(idpConfigs: List<IdpConfig>) = this

        fun setLogo(logo: Int) = this

        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String) = this

        fun setAuthMethodPickerLayout(authMethodPickerLayout: AuthMethodPickerLayout) = this

        fun setTheme(theme: Int) = apply { this.theme = theme }

        fun setIsSmartLockEnabled(enableCredentials: Boolean, enableHints: Boolean) = this

        fun build(): Intent = Intent(FirebaseApp.getInstance().applicationContext, KickoffActivity::class.java)
            .putExtra(KickoffActivity.EXTRA_THEME, theme)
    }

    companion object {
        private val instance = AuthUI()

        @JvmStatic
        fun getInstance() = instance
    }
}
