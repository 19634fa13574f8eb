/*
 * Checks MainActivity's home list. Every child of the entries layout is clicked in turn. Each
 * button's label is paired with the short name of the activity it starts, plus the value of that
 * intent's first extra when there is one. The resulting pairs must equal the expected list in
 * order.
 */
package me.brinelin.calisteniapp.app

import android.widget.Button
import android.widget.LinearLayout
import me.brinelin.calisteniapp.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun eachEntryOpensItsScreen() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<LinearLayout>(R.id.entriesLayout)
        // nextStartedActivity is read right after each click and consumes that start, so every
        // intent is matched to the button just clicked; a child that is not a Button fails the
        // cast.
        val opened = (0 until list.childCount).map { index ->
            (list.getChildAt(index) as Button).performClick()
            // Only the last dotted segment of the class name is kept, and "=value" is added only
            // when the intent has extras, giving e.g. ChallengeDetailsActivity=challenge-10-days.
            val intent = shadowOf(main).nextStartedActivity
            (list.getChildAt(index) as Button).text.toString() to
                (intent.component!!.shortClassName.substringAfterLast('.') + listOfNotNull(intent.extras?.keySet()?.firstOrNull()?.let { intent.getStringExtra(it) }).joinToString("") { "=$it" })
        }
        // Order and count both matter, so an added, removed or reordered entry fails this
        // assertion.
        assertEquals(
            listOf(
                "Programs" to "ProgramsListActivity",
                "Muscle groups" to "MuscleGroupsActivity",
                "Tap and go" to "TapAndGoActivity",
                "New custom routine" to "CustomRoutineActivity",
                "Settings" to "SettingsActivity",
                "10-day core challenge" to "ChallengeDetailsActivity=challenge-10-days",
                "Pull-up progression" to "SmartProgressionDetailsActivity=smart-pull-ups",
                "Push-up progression" to "SmartProgressionDetailsActivity=smart-push-ups"
            ),
            opened
        )
    }
}
