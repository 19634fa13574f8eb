/*
 * Drives the three-step tap-and-go picker with clicks and checks the result card. Steps ask muscle
 * group, time and level in that order, each needs an answer before the next card is clickable, and
 * back steps one fragment back or finishes from the first. The result shows one routine title;
 * anotherButton moves to the next match, relaxedText appears when the answers were loosened to
 * find it, and start opens the routine's details.
 */
package me.brinelin.calisteniapp.tapandgo

import android.os.Looper
import android.view.View
import android.widget.TextView
import me.brinelin.calisteniapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import steps.FirstStepFragment
import steps.SecondStepFragment

@RunWith(RobolectricTestRunner::class)
class TapAndGoActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test starts on the first step of a fresh
     * activity.
     */
    private val activity = Robolectric.buildActivity(TapAndGoActivity::class.java).setup().get()

    /**
     * Idles after each click so fragment changes commit before the next id is looked up in the new
     * step.
     */
    private fun click(vararg ids: Int) = ids.forEach {
        activity.findViewById<View>(it).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * A getter, so every use finds the next card anew after fragments change.
     */
    private val nextCard get() = activity.findViewById<View>(R.id.nextCard)

    @Test
    fun nextStaysDimUntilEachStepIsAnswered() {
        // Tapping the same answer twice clears it, so step one starts unanswered.
        click(R.id.muscleChest, R.id.muscleChest)
        // Each answer is paired with its step number, used only to label a failing assertion.
        for ((answer, step) in listOf(R.id.muscleChest to 1, R.id.timeMedium to 2, R.id.levelBeginner to 3)) {
            assertFalse("step $step", nextCard.isClickable)
            click(answer)
            assertTrue("step $step", nextCard.isClickable)
            click(R.id.nextCard)
        }
        // Chest, medium and beginner match without loosening, so relaxedText stays hidden.
        assertEquals("Upper body basics", text(R.id.resultTitle))
        assertFalse(shown(R.id.relaxedText))
    }

    @Test
    fun backGoesOneStepBack() {
        // Back from step two shows the first step, from step three the second, and two more backs
        // from step two go to step one and then finish the activity.
        click(R.id.muscleLegs, R.id.nextCard, R.id.backButton)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.rootLayout) is FirstStepFragment)
        click(R.id.muscleLegs, R.id.nextCard, R.id.timeShort, R.id.nextCard, R.id.backButton)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.rootLayout) is SecondStepFragment)
        click(R.id.backButton, R.id.backButton)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anotherOneRelaxesTheAnswersAndOpensTheDetails() {
        click(R.id.muscleLegs, R.id.nextCard, R.id.timeShort, R.id.nextCard, R.id.levelBeginner, R.id.nextCard)
        // Legs, short and beginner first give an exact match; the next one, HIIT legs, only
        // matches once answers are relaxed.
        assertEquals("My morning routine", text(R.id.resultTitle))
        click(R.id.anotherButton)
        assertEquals("HIIT legs", text(R.id.resultTitle))
        assertTrue(shown(R.id.relaxedText))
        click(R.id.startButton)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("me.brinelin.calisteniapp.routines.RoutineDetailsActivity", intent.component?.className)
        // The started details screen gets the routine's reference in the routine extra.
        assertEquals("session-hiit-legs", intent.getStringExtra("routine"))
    }

    @Test
    fun answersThatMatchNothingStillFindEveryRoutine() {
        // Shoulders, long and advanced match nothing exactly, so every result comes from relaxed
        // answers.
        click(R.id.muscleShoulders, R.id.nextCard, R.id.timeLong, R.id.nextCard, R.id.levelAdvanced, R.id.nextCard)
        val titles = mutableSetOf<String>()
        // Cycles until the start button hides, when the title becomes the nothing-found text; the
        // set shows each seeded routine came up at least once.
        while (shown(R.id.startButton)) {
            titles.add(text(R.id.resultTitle))
            assertTrue(shown(R.id.relaxedText))
            click(R.id.anotherButton)
        }
        assertEquals(setOf("Upper body basics", "Tabata burn", "EMOM pull", "HIIT legs", "My morning routine"), titles)
        assertEquals(activity.getString(R.string.tap_and_go_nothing_found), text(R.id.resultTitle))
    }
}
