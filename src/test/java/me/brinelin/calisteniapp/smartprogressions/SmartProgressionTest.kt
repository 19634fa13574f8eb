/*
 * Robolectric tests for the smart progression details screen and for ProgressionRepository, which
 * moves each exercise up, keeps it or rolls it back after a session. Most tests open
 * SmartProgressionDetailsActivity for a seeded progression reference. signInPaid first replaces
 * the purchases singleton with PaidPurchases and initializes ProAccess, while a test that skips it
 * sees the free path. Tests that change seeded Realm data restore it in a finally block, so later
 * tests see the original progressions.
 */
package me.brinelin.calisteniapp.smartprogressions

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.revenuecat.purchases.Purchases
import io.realm.Realm
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.PaidPurchases
import me.brinelin.calisteniapp.workout.WorkoutActivity
import models.Routine
import models.RoutineExercise
import models.SmartProgression
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import purchasing.ProAccess
import repository.ProgressionRepository
import repository.ProgressionRepository.ProgressionState
import smartroutine.SmartRoutineFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SmartProgressionTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Must run before the activity is opened, because the screen decides its start label and start
     * action from the access state.
     */
    private fun signInPaid() {
        Purchases.sharedInstance = PaidPurchases()
        ProAccess.initialize("user-1", context)
    }

    private fun open(reference: String) = Robolectric.buildActivity(SmartProgressionDetailsActivity::class.java,
        SmartProgressionDetailsActivity.createIntent(context, reference)).setup().get()

    /**
     * Queries Realm on every call, so assertions see the state after the screen has changed it;
     * the !! fails the test if the reference is not stored.
     */
    private fun progression(reference: String) =
        Realm.getDefaultInstance().where(SmartProgression::class.java).equalTo("reference", reference).findFirst()!!

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Waits out the loading overlay that applying a level shows, then lets the list lay out. */
    private fun settle() {
        // Forty rounds of a 100 ms sleep plus a looper drain, about four seconds of real time, let
        // work that finishes off the main thread post back and be run.
        repeat(40) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun freeUserSeesTheProgressionAndIsSentToThePaywall() {
        // A free user sees a description truncated to end in "compl..." until read more expands it
        // to the full stored text, and the start card reads as the unlock label.
        val activity = open("smart-pull-ups")
        val root = activity.window.decorView
        assertEquals("Pull-up progression", root.text(R.id.titleTextView))
        assertEquals("Intermediate", root.text(R.id.levelTextView))
        assertEquals("PULL", root.text(R.id.categoryTextView))
        assertTrue(root.text(R.id.smartDescriptionTextView).endsWith("compl..."))
        root.findViewById<View>(R.id.readMoreTextView).performClick()
        assertEquals(progression("smart-pull-ups").description, root.text(R.id.smartDescriptionTextView))
        assertEquals(activity.getString(R.string.unlock_pro), root.text(R.id.startTextView))

        // Tapping start as a free user opens the paywall as a modal and finishes this screen.
        root.findViewById<View>(R.id.startCardView).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("me.brinelin.calisteniapp.billing.BillingActivity", next.component?.className)
        assertTrue(next.getBooleanExtra("present_as_modal", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theTestLevelAppliesTheProgressionWithNewExercises() {
        signInPaid()
        val activity = open("smart-push-ups")
        try {
            // With no routines yet, the start card offers the level test. Tapping it lists three
            // levels and shows the test routine's exercises as "sets x reps units: name".
            assertEquals(activity.getString(R.string.start_test), activity.window.decorView.text(R.id.startTextView))
            activity.findViewById<View>(R.id.startCardView).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val levels = activity.findViewById<LinearLayout>(R.id.levelsLayout)
            assertEquals(3, levels.childCount)
            assertEquals("1 x 20 reps: Push-up", activity.findViewById<LinearLayout>(R.id.testExercisesLayout).getChildAt(0).let { (it as TextView).text })
            // Choosing the second level applies the progression; after settle, no fragment remains
            // in fragmentLayout, the content is visible again and start offers the workout.
            levels.getChildAt(1).performClick()
            settle()

            assertEquals(null, activity.supportFragmentManager.findFragmentById(R.id.fragmentLayout))
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.contentScrollView).visibility)
            assertEquals(activity.getString(R.string.start_workout), activity.window.decorView.text(R.id.startTextView))
            val row = activity.findViewById<RecyclerView>(R.id.exercisesRecyclerView).getChildAt(0)
            // The first row of the applied progression reads 3 sets of 10 reps and is marked NEW.
            assertEquals(listOf("Push-up", "3", "10", "reps", "NEW"), listOf(R.id.exerciseNameLabel, R.id.setsLabel,
                R.id.repsLabel, R.id.unitsLabel, R.id.progressStatusTextView).map { row.text(it) })
        } finally {
            // The reset runs even when an assertion fails, so other tests start from a progression
            // with no routines.
            ProgressionRepository.reset(progression("smart-push-ups"))
        }
    }

    @Test
    fun withRoutinesStartPlaysTheFirstRoutine() {
        signInPaid()
        val activity = open("smart-pull-ups")
        // Once a progression has routines, start plays the first one, whose reference is the
        // progression reference with "-1" appended.
        activity.findViewById<View>(R.id.startCardView).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals("me.brinelin.calisteniapp.workout.WorkoutActivity", next.component?.className)
        assertEquals("smart-pull-ups-1", next.getStringExtra("routine"))
    }

    @Test
    fun resetAsksThenClearsTheRoutines() {
        signInPaid()
        // The routine list is copied before the reset, so the finally block can put the same
        // routines back.
        val routines = progression("smart-pull-ups").routines.toList()
        try {
            val activity = open("smart-pull-ups")
            shadowOf(activity).clickMenuItem(R.id.resetButton)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Showing the dialog changes nothing; only the positive button empties the routines,
            // and then the start label returns to the test.
            assertEquals(routines, progression("smart-pull-ups").routines.toList())
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(progression("smart-pull-ups").routines.isEmpty())
            assertEquals(activity.getString(R.string.start_test), activity.window.decorView.text(R.id.startTextView))
        } finally {
            progression("smart-pull-ups").routines.addAll(routines)
        }
    }

    @Test
    fun shareOffersTheShortLinkAndHelpOpensTheHelpPage() {
        signInPaid()
        val activity = open("smart-pull-ups")
        // Share builds its link on the looper and then starts a chooser; help opens its page as a
        // plain VIEW intent.
        shadowOf(activity).clickMenuItem(R.id.shareAction)
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://app.example/link/"))

        shadowOf(activity).clickMenuItem(R.id.helpButton)
        val help = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals("https://app.example/help/smart", help.dataString)
    }

    @Test
    fun aProgressionWithoutTheKeywordInItsReferencePlaysAsASmartRoutine() {
        // These properties change how Robolectric binds services and creates activity contexts for
        // WorkoutActivity, and the media info provider lets the shadow media player accept any
        // source; both properties are cleared in finally.
        System.setProperty("robolectric.bindRealServices", "true")
        System.setProperty("robolectric.createActivityContexts", "true")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val realm = Realm.getDefaultInstance()
        val progression = realm.where(SmartProgression::class.java).equalTo("reference", "smart-push-ups").findFirst()!!
        // A progression with reference "pike-path" that reuses the seeded push-up progression's
        // test routine; applying level 1 gives it routines to play.
        val pikePath = SmartProgression().apply { reference = "pike-path"; testRoutine = progression.testRoutine }
        realm.executeTransaction { it.copyToRealm(pikePath) }
        try {
            ProgressionRepository.applyProgression(realm, pikePath, 1)
            val activity = Robolectric.buildActivity(WorkoutActivity::class.java, Intent(context, WorkoutActivity::class.java)
                .putExtra("routine", pikePath.routines[0].reference)).setup().get()
            activity.findViewById<View>(R.id.startWorkoutButton).performClick()
            // Starts the workout, then advances the main looper by six seconds of scheduled time
            // before skipping.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            // After three rounds of skipping an exercise and closing the rest, the fullscreen
            // container must hold a SmartRoutineFragment; the cast fails the test otherwise.
            repeat(3) {
                activity.findViewById<View>(R.id.skipCardView).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                activity.findViewById<View>(R.id.closeRestButtonContainer).performClick()
                shadowOf(Looper.getMainLooper()).idle()
            }
            val prompt = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainerFullscreen) as SmartRoutineFragment
            prompt.requireView().findViewById<View>(R.id.setsCompletedButton).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // Confirming that all sets were completed must leave two routines whose first
            // exercises have 11 and 10 reps.
            assertEquals(listOf("11", "10"), pikePath.routines.map { it.exercises[0].reps })
        } finally {
            realm.executeTransaction { pikePath.routines.forEach { it.deleteFromRealm() }; pikePath.deleteFromRealm() }
            System.clearProperty("robolectric.bindRealServices")
            System.clearProperty("robolectric.createActivityContexts")
        }
    }

    @Test
    fun sessionResultsMoveUpKeepOrRollBackEachExercise() {
        // Two entries, each of 3 sets: a single reps value "5" and a comma-separated pair "8,10".
        val entries = listOf("australian-row" to "5", "pull-up" to "8,10").map { (ref, reps) ->
            RoutineExercise().apply { reference = ref; sets = "3"; this.reps = reps; units = "reps" }
        }
        // The progression is built in memory only; saveProgression below works on it together with
        // the default Realm.
        val progression = SmartProgression().apply {
            reference = "test-progression"
            routines.add(Routine().apply { reference = "test-progression-1"; exercises.addAll(entries) })
        }
        val realm = Realm.getDefaultInstance()
        // Saves one result flag per exercise, in exercise order, then returns each first-routine
        // exercise's reps paired with its state.
        fun save(vararg results: Boolean): List<Pair<String?, ProgressionState>> {
            ProgressionRepository.saveProgression(realm, progression, results.toTypedArray())
            return progression.routines[0].exercises.map { it.reps to ProgressionRepository.getState(it, progression) }
        }
        try {
            // Before any save, the exercise has no history and reads as NEW.
            assertEquals(ProgressionState.NEW, ProgressionRepository.getState(entries[0], progression))
            // Trace: true moves 5 to 6 (UPDATED) while a first false keeps "8,10" (EQUAL). Then a
            // false after that true keeps 6 (EQUAL), and a second false in a row drops each comma
            // value by one, "8,10" to "7,9" (ROLLBACK).
            assertEquals(listOf("6" to ProgressionState.UPDATED, "8,10" to ProgressionState.EQUAL), save(true, false))
            assertEquals(listOf("6" to ProgressionState.EQUAL, "7,9" to ProgressionState.ROLLBACK), save(false, false))
            // A second false in a row takes 6 back to 5, and true on "7,9" adds one to each value,
            // giving "8,10" (UPDATED); after these three saves the progression holds two routines.
            assertEquals(listOf("5" to ProgressionState.ROLLBACK, "8,10" to ProgressionState.UPDATED), save(false, true))
            assertEquals(2, progression.routines.size)
        } finally {
            // Only the routines are deleted here; the progression object itself was created in
            // memory by this test.
            realm.executeTransaction { progression.routines.forEach { it.deleteFromRealm() } }
        }
    }
}
