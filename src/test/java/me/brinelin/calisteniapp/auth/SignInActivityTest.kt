/*
 * Tests SignInActivity's flow. The activity opens with a privacy dialog, and its positive button
 * starts the sign-in library's KickoffActivity. Robolectric records that start but does not run
 * it, so the tests build the kickoff screen from the recorded intent and hand its result back with
 * receiveResult. On success the sign-in screen moves to MainActivity and stores a new-user flag
 * and the display name. On a plain cancel it relaunches the flow, and on a coded error it shows an
 * error layout with a snackbar.
 */
package me.brinelin.calisteniapp.auth

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.firebase.ui.auth.KickoffActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SignInActivityTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own sign-in screen with
     * the privacy dialog already shown after setup.
     */
    private val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()

    /** Accepts the privacy dialog and returns the sign-in flow's intent that it started. */
    private fun acceptPrivacy(): Intent {
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // button1 is the dialog's positive button; the looper is idled before nextStartedActivity
        // is read so that a start posted by the click has been recorded.
        dialog.findViewById<Button>(android.R.id.button1).performClick()
        ShadowLooper.idleMainLooper()
        val flow = shadowOf(signIn).nextStartedActivity
        assertEquals(KickoffActivity::class.java.name, flow.component?.className)
        return flow
    }

    @Test
    fun newUserSignsInAndLandsOnMain() {
        val flow = acceptPrivacy()
        // The flow screen is built from the exact intent the sign-in screen started, so that
        // receiveResult below can match the result to that request.
        val kickoff = Robolectric.buildActivity(KickoffActivity::class.java, flow).setup().get()
        kickoff.findViewById<EditText>(R.id.name).setText("Ana")
        kickoff.findViewById<EditText>(R.id.email).setText("ana@example.com")
        kickoff.findViewById<Button>(R.id.button_create).performClick()
        shadowOf(signIn).receiveResult(flow, shadowOf(kickoff).resultCode, shadowOf(kickoff).resultIntent)
        ShadowLooper.idleMainLooper()

        assertEquals(MainActivity::class.java.name, shadowOf(signIn).nextStartedActivity.component?.className)
        assertTrue(signIn.isFinishing)
        // The check defaults to false, so a missing isNewUser key fails it just as a false value
        // would.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(signIn).getBoolean("isNewUser", false))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val name = FirebaseDatabase.getInstance().reference.child("users").child(uid).child("displayName").get().result.value
        assertEquals("Ana", name)
    }

    @Test
    fun cancelRelaunchesTheFlowAndErrorsShowTheirMessage() {
        val flow = acceptPrivacy()
        // A cancel with no data intent starts the flow again and leaves the error layout hidden.
        shadowOf(signIn).receiveResult(flow, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        assertNotNull(shadowOf(signIn).nextStartedActivity)
        assertEquals(View.GONE, signIn.findViewById<View>(R.id.error_layout).visibility)

        // A cancel that carries extra_error_code instead shows the error layout with a snackbar
        // whose text depends on the code, as these pairs assert: 1 gives no_internet_connection, 0
        // gives unknown_error, 7 gives unknown_sign_in_response.
        for ((code, message) in listOf(1 to R.string.no_internet_connection, 0 to R.string.unknown_error, 7 to R.string.unknown_sign_in_response)) {
            shadowOf(signIn).receiveResult(flow, Activity.RESULT_CANCELED, Intent().putExtra("extra_error_code", code))
            ShadowLooper.idleMainLooper()
            assertEquals(View.VISIBLE, signIn.findViewById<View>(R.id.error_layout).visibility)
            // The snackbar's text view is found by the material library's id on each pass, and the
            // latest message must match that code's string.
            val snackbar = signIn.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            assertEquals(signIn.getString(message), snackbar.text.toString())
        }
    }
}
