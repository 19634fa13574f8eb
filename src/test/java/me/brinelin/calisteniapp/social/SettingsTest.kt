/*
 * Exercises the settings screen under Robolectric, checking each row's effect on Firebase, Realm,
 * toasts and started activities. Tests that need an account first sign in through KickoffActivity,
 * then open SettingsActivity, click a row and, for rows that ask first, accept the dialog with
 * confirm. The screen's background work is awaited with waitFor, which idles the main looper
 * between checks. The TaskStackBuilder shadow below makes activities started through a task stack
 * readable with started(). After every test the Realm database is wiped and the seed reloaded, so
 * no test sees another's changes.
 */
package me.brinelin.calisteniapp.social

import android.app.Activity
import android.app.TaskStackBuilder
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.firebase.ui.auth.KickoffActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.revenuecat.purchases.Purchases
import io.realm.Realm
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.auth.AdminActivity
import me.brinelin.calisteniapp.billing.MySubscriptionActivity
import me.brinelin.calisteniapp.billing.PaidPurchases
import models.ChallengeDay
import models.Program
import models.Routine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDialog
import purchasing.ProAccess
import repository.ChallengeTimer
import org.robolectric.shadows.ShadowToast
import repository.SeedData
import java.io.File

/**
 * Robolectric records no activity that TaskStackBuilder starts (it starts them as a user): this
 * hands them to the context's startActivities, which Robolectric records.
 */
@Implements(TaskStackBuilder::class)
class RecordingTaskStackBuilder {
    /**
     * The TaskStackBuilder being shadowed; its intents are the stack to launch, in stack order.
     */
    @RealObject
    lateinit var real: TaskStackBuilder

    /**
     * Replaces the real method: the whole intent array goes to the application's startActivities
     * with the same options.
     */
    @Implementation
    fun startActivities(options: Bundle?) = RuntimeEnvironment.getApplication().startActivities(real.intents, options)
}

/**
 * The shadow is registered for the whole class, so every TaskStackBuilder the screens use while
 * under test goes through it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingTaskStackBuilder::class])
class SettingsTest {
    /**
     * The application context used for seeding, content resolver registration, string lookups and
     * the premium check.
     */
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun restoreSeed() {
        // Deleting everything first means SeedData.load starts from an empty database, so reset,
        // delete and custom-routine changes made by one test do not leak into the next.
        Realm.getDefaultInstance().executeTransaction { it.deleteAll() }
        SeedData.load(context)
    }

    /**
     * Fills the create-account form and taps create; the default email is the one
     * showsVersionAndAccount expects, and a different email signs in a second, distinct user.
     */
    private fun signIn(email: String = "ana@example.com") {
        Robolectric.buildActivity(KickoffActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.name).setText("Ana")
            findViewById<EditText>(R.id.email).setText(email)
            findViewById<android.view.View>(R.id.button_create).performClick()
        }
    }

    /**
     * setup() runs the full start of the lifecycle, so views are laid out and click listeners
     * attached before a test clicks.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /** Idles the main thread until the background work of the screen meets the condition. */
    private fun waitFor(condition: () -> Boolean) {
        // Up to 250 rounds of idling and a 20 ms sleep, about five seconds, before giving up;
        // idling comes before each check so callbacks posted from background threads have run.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        // Reached only when no round met the condition, which fails the test.
        throw AssertionError("condition not met")
    }

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles so the work the button's callback posts runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Pops the next recorded started intent, or null when none is left, so each call consumes one.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun showsVersionAndAccount() {
        // The account text shows the signed-in email and the version text the app's version name.
        signIn()
        val activity = settings()
        assertEquals("1.0", activity.findViewById<TextView>(R.id.versionText).text.toString())
        assertEquals("ana@example.com", activity.findViewById<TextView>(R.id.accountInfoText).text.toString())
    }

    @Test
    fun changePhotoCompressesUploadsAndSetsTheProfilePhoto() {
        signIn()
        // The picked image is a 600x400 PNG at full quality; the test later requires the stored
        // bytes to differ from it.
        val png = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = Uri.parse("content://media/external/images/media/7")
        // Registering the stream lets the screen open the picked URI through the content resolver.
        shadowOf(context.contentResolver).registerInputStream(picked, png.toByteArray().inputStream())
        val activity = settings()
        activity.findViewById<android.view.View>(R.id.changePhotoButton).performClick()
        // The click must request a result with ACTION_GET_CONTENT; receiveResult then hands the
        // picked URI back as a picker would.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))

        val user = FirebaseAuth.getInstance().currentUser!!
        // Upload and profile update finish off the main thread, so both the photo URL and the
        // toast are awaited.
        waitFor { user.photoUrl != null && ShadowToast.getTextOfLatestToast() != null }
        // The download URL of the JPEG stored under the user's uid must be the profile's photo
        // URL.
        val url = FirebaseStorage.getInstance().reference.child("usersDataUploaded/${user.uid}/profilePhoto.jpeg").downloadUrl.result
        assertEquals(url, user.photoUrl)
        // The URL's path is read as a local file; differing bytes show the picked PNG was
        // re-encoded before upload.
        val stored = File(url.path!!)
        assertFalse(stored.readBytes().contentEquals(png.toByteArray()))
        // The same URL string must also be written to the user's photoURL node in the database.
        assertEquals(user.photoUrl.toString(), FirebaseDatabase.getInstance().getReference("users/${user.uid}/photoURL").get().result.value)
        assertEquals(context.getString(R.string.photo_change_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anUnreadablePickedPhotoClosesTheDialogWithTheFailure() {
        signIn()
        val picked = Uri.parse("content://media/external/images/media/8")
        // Every read throws IOException, so reading the picked image fails.
        shadowOf(context.contentResolver).registerInputStream(picked, object : java.io.InputStream() {
            override fun read(): Int = throw java.io.IOException("gone")
        })
        val activity = settings()
        activity.findViewById<android.view.View>(R.id.changePhotoButton).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(context.getString(R.string.photo_change_failed), ShadowToast.getTextOfLatestToast())
        // On failure the progress dialog must be dismissed, and the profile keeps a null photo
        // URL.
        assertFalse(activity.progressDialog!!.isShowing)
        assertNull(FirebaseAuth.getInstance().currentUser!!.photoUrl)
    }

    @Test
    fun logoutSignsOutAndReturnsToSignIn() {
        signIn()
        val activity = settings()
        activity.findViewById<android.view.View>(R.id.logoutButton).performClick()
        confirm()
        // Logout finishes the screen; the next started activity is the sign-in screen and no user
        // is left signed in.
        waitFor { activity.isFinishing }
        assertEquals("me.brinelin.calisteniapp.auth.SignInActivity", activity.started().component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun afterALogoutThePremiumCheckIsTheNextUsers() {
        signIn()
        // Premium is granted for the first user's uid; ChallengeTimer.initialize runs before each
        // isPro check.
        Purchases.sharedInstance = PaidPurchases(FirebaseAuth.getInstance().currentUser!!.uid)
        ChallengeTimer.initialize(context)
        assertTrue(ProAccess.isPro(context))
        val activity = settings()
        activity.findViewById<android.view.View>(R.id.logoutButton).performClick()
        confirm()
        waitFor { activity.isFinishing }
        // A second account signs in; isPro must then be false, so the first user's premium state
        // must not carry over.
        signIn("bea@example.com")
        ChallengeTimer.initialize(context)
        assertFalse(ProAccess.isPro(context))
    }

    @Test
    fun resetProgressThenDeleteDataChangeTheData() {
        // No sign-in here: reset and delete act on the local Realm seed.
        val realm = Realm.getDefaultInstance()
        val activity = settings()
        activity.findViewById<android.view.View>(R.id.resetProgressButton).performClick()
        confirm()
        // Reset clears every completed challenge day and stops every program at phase 0, while the
        // single custom routine in the seed stays.
        waitFor { realm.where(ChallengeDay::class.java).equalTo("completed", true).findAll().isEmpty() }
        assertTrue(realm.where(Program::class.java).findAll().none { it.isRunning || it.currentPhase != 0 })
        assertEquals(1, realm.where(Routine::class.java).equalTo("isCustom", true).findAll().size)

        // Delete then removes all custom routines and all favourites, each awaited separately.
        activity.findViewById<android.view.View>(R.id.deleteDataButton).performClick()
        confirm()
        waitFor { realm.where(Routine::class.java).equalTo("isCustom", true).findAll().isEmpty() }
        waitFor { realm.where(Routine::class.java).equalTo("isFavorite", true).findAll().isEmpty() }
    }

    @Test
    fun deleteAccountRemovesTheUserAndReturnsToSignIn() {
        signIn()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Writing under the user's node gives the later check something to find, so its absence
        // shows the node was removed.
        FirebaseDatabase.getInstance().getReference("users/$uid/displayName").setValue("Ana")
        val activity = settings()
        activity.findViewById<android.view.View>(R.id.deleteAccountButton).performClick()
        confirm()
        waitFor { activity.isFinishing }
        assertEquals(context.getString(R.string.success), ShadowToast.getTextOfLatestToast())
        assertEquals("me.brinelin.calisteniapp.auth.SignInActivity", activity.started().component!!.className)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(FirebaseDatabase.getInstance().getReference("users/$uid").get().result.exists())
    }

    @Test
    fun deleteAccountWithoutAUserKeepsTheScreenAndShowsTheError() {
        // Without a signed-in user, confirm's idle is enough: the error shows at once, the dialog
        // closes and the screen stays open.
        val activity = settings()
        activity.findViewById<android.view.View>(R.id.deleteAccountButton).performClick()
        confirm()
        assertFalse(activity.isFinishing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Unexpected error, please contact info@website.example", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun subscriptionRowOpensMySubscriptionAndWebRowsOpenTheBrowser() {
        val activity = settings()
        activity.findViewById<android.view.View>(R.id.subscriptionButton).performClick()
        assertEquals(MySubscriptionActivity::class.java.name, activity.started().component!!.className)
        // Maps each row to the path on the site; the website row's empty path means the site root
        // with no trailing slash, e.g. termsButton expects the root plus /terms.
        val rows = mapOf(R.id.privacyButton to "privacy", R.id.termsButton to "terms", R.id.websiteButton to "",
            R.id.manageAccountButton to "account", R.id.changelogButton to "changelog")
        // Each click's intent is consumed by started() in turn, so each row's check reads its own
        // intent.
        for ((row, path) in rows) {
            activity.findViewById<android.view.View>(row).performClick()
            val intent = activity.started()
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse("https://website.example" + if (path.isEmpty()) "" else "/$path"), intent.data)
        }
    }

    @Test
    fun longPressOnWebsiteOpensAdminOnlyForAnAdmin() {
        signIn()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val activity = settings()
        // The long press must report handled even for a non-admin, yet start nothing.
        assertTrue(activity.findViewById<android.view.View>(R.id.websiteButton).performLongClick())
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.started())

        // The same screen instance opens AdminActivity once the role is ADMIN, so the role is read
        // at each long press, not when the screen was created.
        FirebaseDatabase.getInstance().getReference("users/$uid/role").setValue("ADMIN")
        activity.findViewById<android.view.View>(R.id.websiteButton).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AdminActivity::class.java.name, activity.started().component!!.className)
    }
}
