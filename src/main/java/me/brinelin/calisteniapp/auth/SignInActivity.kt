/*
 * Runs the sign-in screen: it starts an external authentication flow through an activity-result
 * launcher and routes the result. The launcher must be registered in onCreate, before the flow can
 * be launched, because launchAuthUi only launches through it. The flow starts from a tap on the
 * sign-in card or from the privacy dialog's acceptance callback. A successful result sets up the
 * challenge timer and analytics for the signed-in user, may record a new-user flag, then opens
 * MainActivity and finishes. A failed result shows a snackbar and, except on cancellation, reveals
 * the error layout.
 */
package me.brinelin.calisteniapp.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.preference.PreferenceManager

import repository.ChallengeTimer

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth

import com.firebase.ui.auth.AuthMethodPickerLayout
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract

import utils.Analytics
import utils.AnalyticsEvent
import utils.PrivacyAcceptDialogFragment
import utils.PrivacyAcceptListener

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult

import kotlin.system.exitProcess

import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.app.MainActivity

import si.ViewIds

class SignInActivity : AppCompatActivity(), PrivacyAcceptListener {
    private var signInLauncher : ActivityResultLauncher<Intent>? = null
    /**
     * Set by the first back press so that the next press ends the process.
     */
    private var backPressedOnce: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        registerSignInLauncher()

        findViewById<CardView>(ViewIds.sign_in_card).setOnClickListener {
            onSignInClick()
        }

        // The privacy dialog is shown on every creation, and its acceptance reaches
        // onPrivacyAccepted, which starts the same flow as the card.
        PrivacyAcceptDialogFragment.newInstance().show(supportFragmentManager, "PrivacyAcceptDialogFragment")
    }

    private fun onSignInClick() {
        launchAuthUi()
    }

    override fun onPrivacyAccepted() {
        launchAuthUi()
    }

    private fun handleSignInResult(res: FirebaseAuthUIAuthenticationResult) {
        val response = res.idpResponse
        val resultCode = res.resultCode

        // Successfully signed in
        if (resultCode == RESULT_OK) {

            val user = FirebaseAuth.getInstance().currentUser
            // A null current user still falls through to MainActivity, and only the timer,
            // analytics and new-user steps are skipped.
            if (user != null) {
                ChallengeTimer.setUser(this, user.displayName, user.photoUrl, null)

                // The timer gets the user through setUser before initialize and start are called.
                ChallengeTimer.initialize(applicationContext)
                ChallengeTimer.start()

                Analytics.setUserId(applicationContext, user.uid)

                // Check if is a new user
                if (response?.isNewUser == true) {
                    // Log event
                    Analytics.logEvent(this, AnalyticsEvent.UserSignUp)

                    // Mark is a new user
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
                    // apply writes asynchronously, so the "isNewUser" flag is visible in memory at
                    // once but may not be on disk yet when MainActivity starts.
                    with(sharedPref.edit()) {
                        putBoolean("isNewUser", true)
                        apply()
                    }
                } else {
                    // Log event
                    Analytics.logEvent(this, AnalyticsEvent.UserLogin)
                }
            }

            // Go to app
            startActivity(Intent(this, MainActivity::class.java))
            // finish removes this screen, so pressing back from MainActivity does not return to
            // sign-in.
            finish()
            return
        } else {
            // Sign in failed
            if (response == null) {
                // Sign in cancelled
                launchAuthUi()
                // The auth UI is relaunched before the snackbar appears and the error layout stays
                // hidden, so a cancelled user goes straight back into sign-in.
                showSnackbar(R.string.sign_in_cancelled)
                return
            }

            // The response's error code picks the message: 1 shows the no-internet text, 0 the
            // unknown-error text, and any other value or a missing error falls to the generic
            // message at the end. All three cases reveal the error layout.
            if (response.error?.errorCode == 1) {
                showSnackbar(R.string.no_internet_connection)
                findViewById<LinearLayout>(ViewIds.error_layout).visibility = View.VISIBLE
                return
            }

            if (response.error?.errorCode == 0) {
                showSnackbar(R.string.unknown_error)
                findViewById<LinearLayout>(ViewIds.error_layout).visibility = View.VISIBLE
                return
            }

            showSnackbar(R.string.unknown_sign_in_response)
            findViewById<LinearLayout>(ViewIds.error_layout).visibility = View.VISIBLE
        }
    }

    /**
     * Registration happens here because activity-result launchers must be registered before the
     * activity is started, and the callback passes every result to handleSignInResult.
     */
    private fun registerSignInLauncher() {
        signInLauncher =
            this.registerForActivityResult(FirebaseAuthUIActivityResultContract()) { res -> handleSignInResult(res) }
    }

    private fun showSnackbar(@StringRes errorMessageRes: Int) {
        val parent = findViewById<FrameLayout>(R.id.contentView)
        Snackbar.make(parent, errorMessageRes, Snackbar.LENGTH_LONG).show()
    }

    private fun launchAuthUi() {
        // Custom layout for the sign in screen
        val customLayout = AuthMethodPickerLayout.Builder(R.layout.custom_auth_layout)
            .setGoogleButtonId(R.id.googleButton)
            .setEmailButtonId(R.id.startButton)
            .setFacebookButtonId(R.id.facebookButton)
            .build()

        // Build and launch sign in intent
        val signInIntent = AuthUI.getInstance()
            .createSignInIntentBuilder()
            .setAvailableProviders(
                listOf(
                    AuthUI.IdpConfig.GoogleBuilder().build(),
                    AuthUI.IdpConfig.EmailBuilder().build(),
                    AuthUI.IdpConfig.FacebookBuilder().build()
                )
            )
            .setLogo(R.mipmap.ic_splash_screen)
            .setTosAndPrivacyPolicyUrls("https://fitness.example/terms", "https://fitness.example/privacy")
            .setAuthMethodPickerLayout(customLayout)
            .setTheme(R.style.GreenTheme)
            .setIsSmartLockEnabled(false, true)
            .build()
        // The safe call means nothing launches if the launcher has not been registered yet.
        signInLauncher?.launch(signInIntent)
    }

    /**
     * The first press only sets the flag and keeps the screen open, and any later press calls
     * exitProcess(0), ending the whole process rather than finishing the activity.
     */
    override fun onBackPressed() {
        if (backPressedOnce) {
            exitProcess(0)
        }
        backPressedOnce = true
    }

    override fun onDestroy() {
        // Unregistering releases the launcher's callback before the activity is destroyed.
        signInLauncher?.unregister()
        super.onDestroy()
    }
}
