/*
 * Drives AdminActivity's authorize form under Robolectric. A helper fills the email and date
 * fields, clicks authorize and idles the main looper; each test then reads the latest toast, the
 * fields and the database. One test first creates an account through the sign-in library's own
 * screen so that the email exists. The other uses an unknown email and then an empty date.
 */
package me.brinelin.calisteniapp.auth

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.firebase.ui.auth.KickoffActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import me.brinelin.calisteniapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminTest {

    private fun authorize(email: String, date: String): AdminActivity {
        val activity = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email_edit_text).setText(email)
        activity.findViewById<EditText>(R.id.date_edit_text).setText(date)
        activity.findViewById<View>(R.id.authorize_button).performClick()
        // Idling here lets work the click queued on the main thread, such as the toast and the
        // field changes, run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun authorizingAnExistingEmailClearsTheFields() {
        // The test relies on this sign-up both setting currentUser, whose uid is read next, and
        // making the email findable by the authorize lookup.
        Robolectric.buildActivity(KickoffActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.name).setText("Ana")
            findViewById<EditText>(R.id.email).setText("ana@example.com")
            findViewById<View>(R.id.button_create).performClick()
        }
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val activity = authorize("ana@example.com", "2030-01-01")
        assertEquals("¡Fabuloso! Un pro más por aquí!", ShadowToast.getTextOfLatestToast())
        assertEquals("", activity.findViewById<EditText>(R.id.email_edit_text).text.toString())
        // The date is stored exactly as typed under the user's authorizedUntil node; reading
        // .result only works because the task has already completed by this point.
        assertEquals("2030-01-01", FirebaseDatabase.getInstance().getReference("users/$uid/authorizedUntil").get().result.value)
    }

    @Test
    fun unknownEmailOrEmptyFieldsShowTheError() {
        val activity = authorize("nobody@example.com", "2030-01-01")
        assertEquals("Error: There is no user with email nobody@example.com", ShadowToast.getTextOfLatestToast())
        // On failure the email stays in its field, whereas a success clears it.
        assertEquals("nobody@example.com", activity.findViewById<EditText>(R.id.email_edit_text).text.toString())
        // A filled email with an empty date is enough to produce the empty-fields error.
        authorize("ana@example.com", "")
        assertEquals("Error empty fields!", ShadowToast.getTextOfLatestToast())
    }
}
