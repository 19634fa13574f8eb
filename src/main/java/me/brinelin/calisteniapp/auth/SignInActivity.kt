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

import bj.ChallengeTimer

import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth

import j3.a_2
import j3.d_2
import j3.g_2

import utils.Analytics
import utils.AnalyticsEvent
import jj.PrivacyAcceptDialogFragment
import jj.PrivacyAcceptListener

import k3.b_2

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
        PrivacyAcceptDialogFragment.newInstance().U2(supportFragmentManager, "PrivacyAcceptDialogFragment")
    }

    private fun onSignInClick() {
        launchAuthUi()
    }

    override fun onPrivacyAccepted() {
        launchAuthUi()
    }

    private fun handleSignInResult(res: b_2) {
        val response = res.a()
        val resultCode = res.b()

        // Successfully signed in
        if (resultCode == RESULT_OK) {

            val user = FirebaseAuth.getInstance().currentUser
            // A null current user still falls through to MainActivity, and only the timer,
            // analytics and new-user steps are skipped.
            if (user != null) {
                ChallengeTimer.setUser(this, user.b0(), user.i0(), null)

                // The timer gets the user through setUser before initialize and start are called.
                ChallengeTimer.initialize(applicationContext)
                ChallengeTimer.start()

                Analytics.setUserId(applicationContext, user.uid)

                // Check if is a new user
                if (response?.X() == true) {
                    // Log event
                    Analytics.logEvent(this, AnalyticsEvent.UserSignUp)

                    // Mark is a new user
                    val sharedPref = s0.b_2.a(this)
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
            if (response.k()?.a() == 1) {
                showSnackbar(R.string.no_internet_connection)
                findViewById<LinearLayout>(ViewIds.error_layout).visibility = View.VISIBLE
                return
            }

            if (response.k()?.a() == 0) {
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
            this.registerForActivityResult(g_2()) { res -> handleSignInResult(res) }
    }

    private fun showSnackbar(@StringRes errorMessageRes: Int) {
        val parent = findViewById<FrameLayout>(R.id.contentView)
        Snackbar.make(parent, errorMessageRes, Snackbar.LENGTH_LONG).V()
    }

    private fun launchAuthUi() {
        // Custom layout for the sign in screen
        val customLayout = a_2.b_2(R.layout.custom_auth_layout)
            .d(R.id.googleButton)
            .b(R.id.startButton)
            .c(R.id.facebookButton)
            .a()

        // Build and launch sign in intent
        val signInIntent = d_2.k()
            .d()
            .d(
                listOf(
                    d_2.c_2.c_3().b(),
                    d_2.c_2.f_2().b(),
                    d_2.c_2.d_3().b()
                )
            )
            .f(R.mipmap.ic_splash_screen)
            .h("https://fitness.example/terms", "https://fitness.example/privacy")
            .c(customLayout)
            .g(R.style.GreenTheme)
            .e(false, true)
            .a()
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
