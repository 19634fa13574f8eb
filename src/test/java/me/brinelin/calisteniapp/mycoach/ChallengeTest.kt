/*
 * Robolectric tests for the challenge screen and the challenge day screen, using the
 * challenge-10-days record in the default Realm. The joined state lives in two places: the
 * ChallengeTimer.startDates map and the record's startDate and per-day completion flags. joined()
 * sets both of them, and restore() clears both after every test so no state carries into the next
 * test. The other helpers open the screen and run the looper, read views by id, and map a day
 * index to its grid position. Day colours show which days are open: grey means locked and white
 * means unlocked.
 */
package me.brinelin.calisteniapp.mycoach

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity
import me.brinelin.calisteniapp.routines.RoutineDetailsActivity
import models.Challenge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import repository.ChallengeTimer
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChallengeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val reference = "challenge-10-days"
    /**
     * grey is the colour of a locked day's label and white the colour of an unlocked one; dayColor
     * checks are compared against these two.
     */
    private val grey = context.getColor(R.color.material_grey600)
    private val white = context.getColor(R.color.material_white)

    @After
    fun restore() {
        // Accepting writes the start date into both this map and Realm, as the accept test checks,
        // so both stores have to be reset.
        ChallengeTimer.startDates.remove(reference)
        Realm.getDefaultInstance().executeTransaction { realm ->
            challenge(realm).startDate = null
            challenge(realm).days.forEach { it.isCompleted = false }
        }
    }

    /**
     * findFirst()!! throws if the seed has no challenge with this reference.
     */
    private fun challenge(realm: Realm = Realm.getDefaultInstance()) =
        realm.where(Challenge::class.java).equalTo("reference", reference).findFirst()!!

    /** The challenge as joined [daysAgo] days ago, with its first day completed. */
    private fun joined(daysAgo: Int) {
        // For daysAgo = 2 the start is now − 172,800,000 ms − 60,000 ms. The extra minute moves
        // the start just past the whole-day boundary.
        val start = System.currentTimeMillis() - daysAgo * 86_400_000L - 60_000
        ChallengeTimer.startDates[reference] = start
        Realm.getDefaultInstance().executeTransaction { challenge(it).startDate = Date(start); challenge(it).days[0].isCompleted = true }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() runs the activity through create, start and resume, and idle() then runs work it
     * posted.
     */
    private fun open(): ChallengeDetailsActivity =
        Robolectric.buildActivity(ChallengeDetailsActivity::class.java, ChallengeDetailsActivity.createIntent(context, reference)).setup().get().also { idle() }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.grid() = findViewById<RecyclerView>(R.id.daysRecyclerView)
    /**
     * Only the children the grid has laid out are read; mapNotNull drops rows that lack the view,
     * such as day rows when asking for headerLabel.
     */
    private fun Activity.cells(id: Int) = grid().let { g -> (0 until g.childCount).mapNotNull { g.getChildAt(it).findViewById<TextView>(id) } }
    // Day index i sits after the headers of its week and the weeks before it.
    private fun Activity.day(index: Int) = grid().findViewHolderForAdapterPosition(index + index / 7 + 1)!!.itemView
    /**
     * Worked position for day(): day(9) is at 9 + 9/7 + 1 = 11. The week 1 header is at 0, days
     * 0–6 at 1–7, the week 2 header at 8, and days 7–9 at 9–11.
     */
    private fun Activity.dayColor(index: Int) = day(index).findViewById<TextView>(R.id.dayIndexLabel).currentTextColor
    /**
     * nextStartedActivity removes and returns the next recorded start, or null when nothing was
     * started; the test relies on the null case.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    @Test
    fun challengeShowsWeeksAndEveryDayLockedUntilAccepted() {
        val activity = open()
        assertEquals("10-day core challenge", activity.text(R.id.challengeTitleTextView))
        assertTrue(activity.text(R.id.challengeDescriptionTextView).startsWith("Ten days of short core sessions."))
        assertEquals("ACCEPT CHALLENGE", activity.text(R.id.challengeActionButton))
        // Ten days fill two weeks of seven, so there are two header rows.
        assertEquals(listOf("WEEK 1 FREE", "WEEK 2 PRO"), activity.cells(R.id.headerLabel).map { it.text.toString() })
        assertEquals((1..10).map { it.toString() }, activity.cells(R.id.dayIndexLabel).map { it.text.toString() })
        assertTrue(activity.cells(R.id.dayIndexLabel).all { it.currentTextColor == grey })

        // Before the challenge is accepted, tapping even the first day only shows a toast and
        // opens nothing.
        activity.day(0).performClick()
        assertEquals(context.getString(R.string.start_challenge_first), ShadowToast.getTextOfLatestToast())
        // A free user tapping a day past the first week reaches the paywall.
        activity.day(9).performClick()
        val paywall = activity.started()
        assertEquals(BillingActivity::class.java.name, paywall.component?.className)
        assertTrue(paywall.getBooleanExtra("present_as_modal", false))
    }

    @Test
    fun acceptingSetsTheStartDateAndUnlocksTheFirstDay() {
        val activity = open()
        // The action button accepts the challenge while it still reads ACCEPT CHALLENGE.
        activity.findViewById<TextView>(R.id.challengeActionButton).performClick()
        idle()
        assertNotNull(challenge().startDate)
        assertTrue(reference in ChallengeTimer.startDates)
        assertEquals("0% Completed", activity.text(R.id.challengeActionButton))
        // Right after accepting, only day 0 is unlocked.
        assertEquals(listOf(white, grey), listOf(activity.dayColor(0), activity.dayColor(1)))

        // Once the joining dialog is done, the description is cut short behind "read more".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // Truncated text ends in "..."; read more brings back the full description.
        assertTrue(activity.text(R.id.challengeDescriptionTextView).endsWith("..."))
        activity.findViewById<TextView>(R.id.readMoreTextView).performClick()
        assertTrue(activity.text(R.id.challengeDescriptionTextView).endsWith("rest days."))
    }

    @Test
    fun openDaysOpenTheirDayOrRoutineAndResetClearsProgress() {
        // The first of ten days is completed, so progress reads 1/10 = 10%. Two days in, indexes 1
        // and 2 are open and index 3 is still locked.
        joined(daysAgo = 2)
        val activity = open()
        assertEquals("10% Completed", activity.text(R.id.challengeActionButton))
        assertEquals(android.view.View.VISIBLE, activity.day(0).findViewById<android.view.View>(R.id.completedFlagImageView).visibility)
        assertEquals(listOf(white, white, grey), (1..3).map { activity.dayColor(it) })

        activity.day(0).performClick()
        val day = activity.started()
        assertEquals(ChallengeDayDetailsActivity::class.java.name, day.component?.className)
        // The phase extra is 1-based: day index 0 opens phase challenge-10-days-1, while day index
        // 1 opens its routine directly.
        assertEquals("challenge-10-days-1", day.getStringExtra("phase"))
        activity.day(1).performClick()
        val routine = activity.started()
        assertEquals(RoutineDetailsActivity::class.java.name, routine.component?.className)
        assertEquals("challenge-10-days-2-routine", routine.getStringExtra("routine"))
        // A day with neither content nor a routine opens nothing.
        val routines = challenge().days[2].routines.toList()
        Realm.getDefaultInstance().executeTransaction { challenge(it).days[2].routines.clear() }
        activity.day(2).performClick()
        assertNull(activity.started())
        // The list is put back so later tests see the seeded day.
        Realm.getDefaultInstance().executeTransaction { challenge(it).days[2].routines.addAll(routines) }

        // Reset asks first; only the dialog's positive button clears progress.
        shadowOf(activity).clickMenuItem(R.id.resetChallengeButton)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(challenge().days[0].isCompleted)
        assertEquals("0% Completed", activity.text(R.id.challengeActionButton))
    }

    @Test
    fun shareSendsTheChallengeLink() {
        val activity = open()
        shadowOf(activity).clickMenuItem(R.id.shareAction)
        idle()
        val chooser = activity.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val link = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The link is passed as the failure message, so a failed check shows the link that was
        // actually sent.
        assertTrue(link, link.startsWith("https://app.example/link/"))
    }

    @Test
    fun dayScreenListsRoutinesAndSendsFreeUsersPastWeekOneToThePaywall() {
        val day = Robolectric.buildActivity(ChallengeDayDetailsActivity::class.java,
            ChallengeDayDetailsActivity.createIntent("challenge-10-days-1", 0, context)).setup().get()
        idle()
        assertEquals("Day 1", day.text(R.id.dayLabel))
        assertEquals(context.getString(R.string.locked), day.text(R.id.statusText))
        val routines = day.findViewById<RecyclerView>(R.id.routinesRecycler)
        assertEquals("Core day 1", routines.getChildAt(0).findViewById<TextView>(R.id.titleTextView).text.toString())
        routines.getChildAt(0).performClick()
        assertEquals("challenge-10-days-1-routine", day.started().getStringExtra("routine"))

        val locked = Robolectric.buildActivity(ChallengeDayDetailsActivity::class.java,
            ChallengeDayDetailsActivity.createIntent("challenge-10-days-9", 8, context)).setup().get()
        assertEquals(BillingActivity::class.java.name, locked.started().component?.className)
        assertTrue(locked.isFinishing)
    }
}
