/*
 * Robolectric tests for the routine details screen. Each test opens RoutineDetailsActivity through
 * its createIntent for a seeded or test-made routine reference, then checks rendered text, started
 * intents, dialogs, menu items and stored data. Helpers build the activity, drain the main looper,
 * read exercise rows and insert an own routine into the default Realm. Other helpers sign a user
 * in through the auth kickoff screen and pull the shared text out of a chooser intent. Routines
 * the tests add use references beginning with "test-", which tearDown deletes and then signs out
 * after every test, so each test starts from the seed data.
 */
package me.brinelin.calisteniapp.routines

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.KickoffActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import io.realm.Realm
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity
import me.brinelin.calisteniapp.workout.WorkoutActivity
import models.Routine
import repository.ChallengeTimer
import models.RoutineExercise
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
import org.robolectric.shadows.ShadowDialog
import utils.ShareLinkBuilder

@RunWith(RobolectricTestRunner::class)
class RoutineDetailsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One Realm instance per test object, used both to insert own routines and to read back stored
     * fields; JUnit builds a new test object for each test method.
     */
    private val realm = Realm.getDefaultInstance()

    @After
    fun tearDown() {
        // Only references starting with "test-" are deleted, leaving the seeded routines in place;
        // the comparison with true skips routines whose reference is null.
        realm.executeTransaction { r ->
            r.where(Routine::class.java).findAll().filter { it.reference?.startsWith("test-") == true }.forEach { it.deleteFromRealm() }
        }
        // Signing out keeps the user created by one sharing test from turning the signed-out
        // expectations of another test into signed-in ones.
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * setup() drives the activity through create, start and resume, so the returned activity
     * already has its views and toolbar menu in place.
     */
    private fun open(reference: String) = Robolectric.buildActivity(RoutineDetailsActivity::class.java,
        RoutineDetailsActivity.createIntent(context, reference)).setup().get()

    /**
     * Runs every task queued on the main looper; the share and delete paths need this before their
     * results can be asserted.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Reads each attached child of the list as "name | amount", e.g. "Squat | 1 x 40 sec"; only
     * children currently laid out are seen, not every adapter item.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { i ->
        list.getChildAt(i).let { row -> listOf(R.id.exerciseName, R.id.exerciseAmount).joinToString(" | ") { row.findViewById<TextView>(it).text } }
    }

    /**
     * Writes a custom, shareable routine named "Mine" with one push-up entry of 3 sets of 10 reps;
     * categories is a comma-separated string, and the first test relies on its first entry to pick
     * the tag colour.
     */
    private fun ownRoutine(reference: String, categories: String? = null) = realm.executeTransaction {
        it.copyToRealm(Routine().apply {
            this.reference = reference; name = "Mine"; isCustom = true; isShareable = true; this.categories = categories
            exercises.add(RoutineExercise().apply { this.reference = "push-up"; sets = "3"; reps = "10"; units = "reps" })
        })
    }

    /**
     * Fills in and submits the sign-up form on the auth kickoff screen, then returns the new
     * user's uid; the !! fails the test if no current user exists afterwards.
     */
    private fun signIn(): String {
        Robolectric.buildActivity(KickoffActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.name).setText("Ana")
            findViewById<EditText>(R.id.email).setText("ana@example.com")
            findViewById<View>(R.id.button_create).performClick()
        }
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /**
     * Takes the next started intent, requires it to be a chooser and returns the text of the
     * intent wrapped inside it; each call consumes one started intent.
     */
    private fun sharedText(activity: Activity): String {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /**
     * Reads the message view of the most recently shown dialog, cast to AlertDialog.
     */
    private fun dialogMessage() = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun routineShowsHeaderModeRepeatAndExerciseRows() {
        // The seeded HIIT routine: the type card joins the mode and the interval as "HIIT / 20"",
        // and the repeat label reads "Repeat x3". Its cardio tag colour is checked as the
        // GradientDrawable fill colour.
        val activity = open("session-hiit-legs")
        assertEquals("HIIT legs", activity.text(R.id.titleText))
        assertEquals("LEGS, CALVES", activity.text(R.id.musclesText))
        assertEquals("HIIT / 20\"", activity.text(R.id.workoutTypeText))
        assertEquals("Repeat x3", activity.text(R.id.repeatText))
        assertEquals(context.getColor(R.color.cardio), (activity.findViewById<View>(R.id.categoryText).background as GradientDrawable).color!!.defaultColor)
        val rows = rows(activity.findViewById(R.id.routine_details_activity_rv))
        assertEquals(4, rows.size)
        // Each row shows sets x amount with its unit, here one set of 40 seconds.
        assertEquals("Squat | 1 x 40 sec", rows[0])

        // An own routine's first category ("at home") has no colour of its own: a solid, not white, tag.
        ownRoutine("test-at-home", "at home,strength")
        // Alpha 255 means the tag is fully opaque, and the colour must differ from white.
        val ownTag = (open("test-at-home").findViewById<View>(R.id.categoryText).background as GradientDrawable).color!!.defaultColor
        assertEquals(255, Color.alpha(ownTag))
        assertTrue(ownTag != context.getColor(R.color.white))

        // For this seeded routine the type card is GONE. Its grouped entry joins the exercise
        // names and the amounts with " + ", so 2 sets of 10 push-ups and 8 rows read as shown.
        val plain = open("session-upper-basics")
        assertEquals(View.GONE, plain.findViewById<View>(R.id.workoutTypeCard).visibility)
        assertEquals("Push-up + Australian row | 2 x 10 reps + 8 reps",
            rows(plain.findViewById(R.id.routine_details_activity_rv)).first { '+' in it })
    }

    @Test
    fun startOpensTheWorkoutWithTheRoutine() {
        val activity = open("session-emom-pull")
        activity.findViewById<View>(R.id.startButton).performClick()
        // Starting a standalone session leaves the details screen open, unlike the unlocked
        // program day below, which finishes it.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WorkoutActivity::class.java.name, started.component!!.className)
        assertEquals("session-emom-pull", started.getStringExtra("routine"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun programDaysStartOnlyOnceTheProgramIsStartedAndTheSessionUnlocked() {
        // Three cases: a program the user has not started, a program session that is still locked,
        // and an unlocked first-day session. The first two show dialogs with different messages
        // and start nothing.
        val notStarted = open("program-core-control-1-a")
        notStarted.findViewById<View>(R.id.startButton).performClick()
        assertEquals(context.getString(R.string.program_session_locked_not_started_desc), dialogMessage())
        assertNull(shadowOf(notStarted).nextStartedActivity)

        val locked = open("program-basics-3-a")
        locked.findViewById<View>(R.id.startButton).performClick()
        assertEquals(context.getString(R.string.program_session_locked_desc), dialogMessage())
        assertNull(shadowOf(locked).nextStartedActivity)

        val unlocked = open("program-basics-1-a")
        unlocked.findViewById<View>(R.id.startButton).performClick()
        assertEquals("program-basics-1-a", shadowOf(unlocked).nextStartedActivity.getStringExtra("routine"))
        // An unlocked program day both starts the workout with its reference and finishes the
        // details screen.
        assertTrue(unlocked.isFinishing)
    }

    @Test
    fun favoriteTogglesTheDataAndTheIcon() {
        val activity = open("session-emom-pull")
        // The item is looked up once after setup, so reading its icon after each click shows the
        // icon the screen set.
        val item = activity.findViewById<Toolbar>(R.id.routine_details_activity_tb).menu.findItem(R.id.setFavRoutine)
        fun stored() = realm.where(Routine::class.java).equalTo("reference", "session-emom-pull").findFirst()!!.isFavorite
        // Drawables are compared by constantState, because each getDrawable call returns a new
        // object for the same resource.
        fun icon(res: Int) = ContextCompat.getDrawable(context, res)!!.constantState
        // Each click flips isFavorite in Realm and swaps the icon between full and border; two
        // clicks leave the seeded routine not favourite again.
        shadowOf(activity).clickMenuItem(R.id.setFavRoutine)
        assertTrue(stored())
        assertEquals(icon(R.drawable.ic_favorite_full_24dp), item.icon!!.constantState)
        shadowOf(activity).clickMenuItem(R.id.setFavRoutine)
        assertFalse(stored())
        assertEquals(icon(R.drawable.ic_favorite_border_24dp), item.icon!!.constantState)
    }

    @Test
    fun shareMakesAChooserWithTheRoutineLink() {
        // A signed-in user is set up before sharing; once the chooser is started, the loading
        // dialog must no longer be showing.
        signIn()
        val activity = open("session-upper-basics")
        shadowOf(activity).clickMenuItem(R.id.shareWithLink)
        idle()
        assertTrue(sharedText(activity).startsWith("https://app.example/link/"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun shareWithoutASignedInUserClosesTheLoadingDialog() {
        ownRoutine("test-share")
        // Without a user, both a seeded routine and an own routine must still close the loading
        // dialog; the reference is passed as the assertion message, so a failure names the case.
        for (reference in listOf("session-upper-basics", "test-share")) {
            shadowOf(open(reference)).clickMenuItem(R.id.shareWithLink)
            idle()
            assertFalse(reference, ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun sharingAnOwnRoutinePublishesItAndAPartnerLinkCarriesTheirId() {
        val uid = signIn()
        // The user's role is set to "partner" before sharing an own routine.
        FirebaseDatabase.getInstance().reference.child("users").child(uid).child("role").setValue("partner")
        ownRoutine("test-share")
        // The routine must then be published under routines/<reference> with zero votes and the
        // user's uid, and the shared text must equal the short link that ShareLinkBuilder builds
        // when given that uid.
        val activity = open("test-share")
        shadowOf(activity).clickMenuItem(R.id.shareWithLink)
        idle()
        var partnerLink: String? = null
        // Builds the expected link separately, passing the uid; its callback runs only once the
        // looper is drained.
        ShareLinkBuilder(context).withRoutine(realm.where(Routine::class.java).equalTo("reference", "test-share").findFirst(), uid)!!
            .buildShortLink { link, _ -> partnerLink = link!!.shortLink.toString() }
        idle()
        assertEquals(partnerLink, sharedText(activity))
        val post = FirebaseDatabase.getInstance().reference.child("routines").child("test-share").get().result
        assertEquals("Mine", post.child("name").getValue(String::class.java))
        assertEquals(0, post.child("voteCount").getValue(Int::class.java))
        assertEquals(uid, post.child("user").getValue(String::class.java))
        var loaded: Routine? = null
        // Loading the published post back yields a Routine whose exercises keep the single push-up
        // reference.
        ChallengeTimer.loadRoutinePost(context, FirebaseDatabase.getInstance().reference.child("routines").child("test-share").toString()) { routine, _ -> loaded = routine }
        idle()
        assertEquals(listOf("push-up"), loaded!!.exercises.map { it.reference })
    }

    @Test
    fun ownRoutineCanBeEditedAndDeleted() {
        // An own routine offers edit and delete. Edit starts CustomRoutineActivity with the
        // reference under the key "reference", while start used the key "routine".
        ownRoutine("test-own")
        val activity = open("test-own")
        shadowOf(activity).clickMenuItem(R.id.selfRoutineEditAction)
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(CustomRoutineActivity::class.java.name, edit.component!!.className)
        assertEquals("test-own", edit.getStringExtra("reference"))

        shadowOf(activity).clickMenuItem(R.id.selfRoutineDeleteAction)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(realm.where(Routine::class.java).equalTo("reference", "test-own").findFirst())
        assertTrue(activity.isFinishing)

        // A seeded routine hides both the edit item and the delete item.
        val seeded = open("session-upper-basics")
        val menu = seeded.findViewById<Toolbar>(R.id.routine_details_activity_tb).menu
        assertFalse(menu.findItem(R.id.selfRoutineEditAction).isVisible || menu.findItem(R.id.selfRoutineDeleteAction).isVisible)
    }

    @Test
    fun premiumRoutineSendsAFreeUserToThePaywall() {
        // With no purchase, merely opening this premium routine starts the paywall as a modal and
        // finishes the details screen, without any click.
        val activity = open("session-tabata-burn")
        val paywall = shadowOf(activity).nextStartedActivity
        assertEquals(BillingActivity::class.java.name, paywall.component!!.className)
        assertTrue(paywall.getBooleanExtra("present_as_modal", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun muscleGroupCardOpensItsRoutinesAndARowOpensTheRoutine() {
        // Tapping the back card passes its muscles as one comma-separated extra. The routines list
        // built from that intent shows the two matching seeded routines in this order, and tapping
        // the second row opens its details by reference.
        val groups = Robolectric.buildActivity(MuscleGroupsActivity::class.java).setup().get()
        groups.findViewById<View>(R.id.cardBack).performClick()
        val intent = shadowOf(groups).nextStartedActivity
        assertEquals("back,dorsal,biceps,trapezius", intent.getStringExtra("muscles"))

        val list = Robolectric.buildActivity(RoutinesRecyclerViewActivity::class.java, intent).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.routinesRecyclerView)
        val names = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(android.R.id.text1).text.toString() }
        assertEquals(listOf("Upper body basics", "EMOM pull"), names)
        rows.getChildAt(1).performClick()
        val details = shadowOf(list).nextStartedActivity
        assertEquals(RoutineDetailsActivity::class.java.name, details.component!!.className)
        assertEquals("session-emom-pull", details.getStringExtra("routine"))
    }
}
