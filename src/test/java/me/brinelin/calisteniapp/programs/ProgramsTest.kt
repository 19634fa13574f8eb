/*
 * Robolectric tests for the programs list, program details and phase screens. Before each test the
 * default Realm is wiped and SeedData loaded again, because tests pause, reset, start and complete
 * programs. signInPro replaces Purchases.sharedInstance with PaidPurchases and then initialises
 * ProAccess, so that the pro branches run; without it, the tests see the free-user screens. The
 * helpers build each screen from its own intent factory, and each helper call makes a new
 * activity, so a reopened screen shows the stored state.
 */
package me.brinelin.calisteniapp.programs

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.revenuecat.purchases.Purchases
import io.realm.Realm
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity
import me.brinelin.calisteniapp.billing.PaidPurchases
import me.brinelin.calisteniapp.routines.RoutineDetailsActivity
import me.brinelin.calisteniapp.workout.WorkoutActivity
import models.Program
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import purchasing.ProAccess
import repository.SeedData
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProgramsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * One Realm instance, opened on the test thread, is used both to reset the data and to read
     * results.
     */
    private val realm = Realm.getDefaultInstance()

    @Before
    fun loadSeed() {
        // Everything is deleted before reloading the seed, so changes made by an earlier test do
        // not remain.
        realm.executeTransaction { it.deleteAll() }
        SeedData.load(context)
    }

    private fun signInPro() {
        // The purchases instance is replaced first, and ProAccess is then initialised for user-1.
        Purchases.sharedInstance = PaidPurchases()
        ProAccess.initialize("user-1", context)
    }

    private fun program(reference: String) = realm.where(Program::class.java).equalTo("reference", reference).findFirst()!!

    /**
     * The list screen reads the category extra; the empty default shows every program, and
     * most_popular and in_progress are also passed as categories.
     */
    private fun list(category: String = "") = Robolectric.buildActivity(ProgramsListActivity::class.java,
        Intent(context, ProgramsListActivity::class.java).putExtra("category", category)).setup().get()

    private fun adapter(activity: Activity) =
        activity.findViewById<RecyclerView>(R.id.programsRecyclerView).adapter as ProgramsListActivity.ProgramsAdapter

    /** Each program's card bound: its progress area's visibility and progress text. */
    private fun cards(activity: Activity): Map<String, Pair<Int, String>> {
        // Each program gets a fresh holder that is bound directly, so every program is covered and
        // not only the rows the RecyclerView has laid out. The result maps each reference to its
        // progress area's visibility and progress text.
        val adapter = adapter(activity)
        return adapter.programs.indices.associate { i ->
            val holder = adapter.onCreateViewHolder(activity.findViewById(R.id.programsRecyclerView), 0)
            adapter.onBindViewHolder(holder, i)
            adapter.programs[i].reference to (holder.progressBarContainer.visibility to holder.progressText.text.toString())
        }
    }

    private fun details(reference: String) = Robolectric.buildActivity(ProgramDetailsActivity::class.java,
        ProgramDetailsActivity.newIntent(context, reference)).setup().get()

    private fun phase(reference: String) = Robolectric.buildActivity(PhaseDetailsActivity::class.java,
        PhaseDetailsActivity.createIntent(reference, context)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * After a click, two seconds of clock time pass so that delayed updates land before the
     * assertions.
     */
    private fun clickAndSettle(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /**
     * Presses the positive button of the newest AlertDialog, then runs the work it posted.
     */
    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsAllNewestFirstByCategoryByLevelMostPopularAndInProgress() {
        // Unfiltered, the list is in newest-first order.
        assertEquals(listOf("core-control", "pull-power", "muscle-up-path", "basics", "mobility-flow"),
            adapter(list()).programs.map { it.reference })
        // The seeded strength programs appear under the category "Strength".
        assertEquals(listOf("basics", "pull-power"), adapter(list("Strength")).programs.map { it.reference })
        // Programs of one level keep their order among the others.
        realm.executeTransaction { it.copyToRealm(Program().apply { reference = "basics-two"; level = "beginner"; category = "strength" }) }
        // basics-two sits between basics and pull-power, so the category list is ordered by level.
        assertEquals(listOf("basics", "basics-two", "pull-power"), adapter(list("Strength")).programs.map { it.reference })
        assertEquals(listOf("basics", "muscle-up-path"), adapter(list("most_popular")).programs.map { it.reference })
        assertEquals(listOf("basics"), adapter(list("in_progress")).programs.map { it.reference })

        val activity = list("in_progress")
        assertEquals("PROGRAMS", activity.text(R.id.titleTextView))
        // The looper runs so the RecyclerView lays out its rows before the holder at position 0 is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<RecyclerView>(R.id.programsRecyclerView).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ProgramDetailsActivity::class.java.name, started.component?.className)
        // The details screen is opened from the reference extra of the intent the list started.
        assertEquals("Calisthenics basics", details(started.getStringExtra("reference")!!).text(R.id.programNameTextView))
    }

    @Test
    fun progressBarsShowOnlyForPro() {
        // For a free user, every card's progress area is GONE.
        assertTrue(cards(list()).values.all { it.first == View.GONE })
        signInPro()
        val cards = cards(list())
        // For a pro user, a running program shows its percentage, a paused one shows PAUSED with
        // its percentage, and a program with no progress keeps the area GONE.
        assertEquals(View.VISIBLE to "33%", cards["basics"])
        assertEquals(View.VISIBLE to "PAUSED (50%)", cards["muscle-up-path"])
        assertEquals(View.GONE, cards["pull-power"]!!.first)
    }

    @Test
    fun freeUserIsSentToThePaywall() {
        val activity = details("pull-power")
        // A free user sees the unlock label and a lock icon instead of a start control.
        assertEquals(activity.getString(R.string.unlock_pro), activity.text(R.id.startButtonTextView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startButtonLockImageView).visibility)
        activity.findViewById<View>(R.id.startButton).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BillingActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra("present_as_modal", false))
        // Tapping start as a free user opens the modal paywall and does not start the program.
        assertFalse(program("pull-power").isRunning)

        // Opening a phase directly as a free user also leads to the paywall, and the phase screen
        // finishes itself.
        val phase = phase("basics-2")
        assertEquals(BillingActivity::class.java.name, shadowOf(phase).nextStartedActivity.component?.className)
        assertTrue(phase.isFinishing)
    }

    @Test
    fun pauseResumeResetAndStartAProgram() {
        signInPro()
        val activity = details("basics")
        // Seeded basics is running with phase 2 current, so the button offers to pause it.
        assertEquals("Pause program (33%)", activity.text(R.id.startButtonTextView))
        assertEquals("Phase 2", activity.text(R.id.phaseIndexTextView))
        assertEquals("Building up", activity.text(R.id.phaseNameTextView))

        clickAndSettle(activity, R.id.startButton)
        // While paused, the current phase section is hidden and the button offers to resume.
        assertFalse(program("basics").isRunning)
        assertEquals("Resume program (33%)", activity.text(R.id.startButtonTextView))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.currentPhaseLayout).visibility)

        // After the reset is confirmed, the completed count and current phase are both 0, every
        // phase is uncompleted and the button reads Start program.
        shadowOf(activity).clickMenuItem(R.id.resetAction)
        confirmLatestDialog()
        val basics = program("basics")
        assertEquals(0 to 0, basics.completedPhases to basics.currentPhase)
        assertTrue(basics.phases.none { it.isCompleted })
        assertEquals("Start program", activity.text(R.id.startButtonTextView))

        clickAndSettle(activity, R.id.startButton)
        // basics is a managed Realm object fetched before the click, so it shows the values the
        // start wrote. Starting after a reset makes phase 1 current.
        assertTrue(basics.isRunning)
        assertEquals(1, basics.currentPhase)
        assertEquals("Pause program (0%)", activity.text(R.id.startButtonTextView))
        assertEquals("Phase 1", activity.text(R.id.phaseIndexTextView))

        // A newly opened details screen reads the same stored state.
        assertEquals("Pause program (0%)", details("basics").text(R.id.startButtonTextView))
        // A routine of the running program opens and its start button leads to the workout screen.
        val session = Robolectric.buildActivity(RoutineDetailsActivity::class.java,
            RoutineDetailsActivity.createIntent(context, "program-basics-1-a")).setup().get()
        session.findViewById<View>(R.id.startButton).performClick()
        assertEquals(WorkoutActivity::class.java.name, shadowOf(session).nextStartedActivity.component?.className)
    }

    @Test
    fun shareSendsTheProgramLinkAndHelpOpensTheBrowser() {
        val activity = details("basics")
        shadowOf(activity).clickMenuItem(R.id.shareAction)
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("https://app.example/link/"))
        // Once the chooser has started, the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        shadowOf(activity).clickMenuItem(R.id.helpAction)
        val help = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        // Help opens the programs help page with ACTION_VIEW.
        assertEquals(Uri.parse("https://workouts.example/help/programs"), help.data)
    }

    @Test
    fun markingTheCurrentPhaseCompletedMakesTheNextOneCurrent() {
        signInPro()
        // With phase 2 current, phase 3 is locked and phase 1 shows as completed.
        assertEquals("Locked", phase("basics-3").text(R.id.statusText))
        assertEquals("Phase completed", phase("basics-1").text(R.id.statusText))
        val activity = phase("basics-2")
        assertEquals("Mark phase as completed", activity.text(R.id.statusText))

        // Tapping the status card asks for confirmation before the phase is marked.
        activity.findViewById<View>(R.id.statusCardLayout).performClick()
        confirmLatestDialog()
        assertEquals("Phase completed", activity.text(R.id.statusText))
        // Completing phase 2 leaves two phases completed and makes phase 3 current. Phase 3 then
        // offers marking, and the details screen shows Phase 3.
        assertEquals(2 to 3, program("basics").completedPhases to program("basics").currentPhase)
        assertEquals("Mark phase as completed", phase("basics-3").text(R.id.statusText))
        assertEquals("Phase 3", details("basics").text(R.id.phaseIndexTextView))
    }

    @Test
    fun aRoutineRowOpensItsDetails() {
        signInPro()
        val activity = phase("basics-1")
        // The looper runs so the routine list is laid out; adapter position 1 is the phase's
        // second routine.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<RecyclerView>(R.id.routinesList).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("me.brinelin.calisteniapp.routines.RoutineDetailsActivity", started.component?.className)
        assertEquals("program-basics-1-b", started.getStringExtra("routine"))
    }
}
