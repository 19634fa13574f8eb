/*
 * Robolectric tests for PostDetailsActivity, which shows a shared routine post read from the
 * realtime database and lets the user vote for it or save it as a local routine. post() writes an
 * author with score 12 and a post with two exercises, the second a grouped pair, and returns the
 * post's URL, which open() passes through createIntent. After each test the whole default Realm is
 * wiped and SeedData is reloaded, so saved posts and extra routines do not leak into the next
 * test. The expected scores show that a vote adds one to the author's score, a save adds five, and
 * a save past the free limit adds nothing.
 */
package me.brinelin.calisteniapp.social

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import io.realm.Realm
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.billing.BillingActivity
import models.Routine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import repository.SeedData

@RunWith(RobolectricTestRunner::class)
class PostDetailsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val realm = Realm.getDefaultInstance()

    @After
    fun restoreSeed() {
        // Wiping everything and reloading the seed removes both saved posts and the own routines
        // one test inserts, restoring only the seed data.
        realm.executeTransaction { it.deleteAll() }
        SeedData.load(context)
    }

    /** A shared post by author-1 (score 12) and its database URL. */
    private fun post(): String {
        val database = FirebaseDatabase.getInstance()
        database.getReference("users/author-1").setValue(mapOf("displayName" to "Marta", "score" to 12))
        val post = database.getReference("posts/p1")
        // Exercise "1" stores two references, with reps and units as parallel comma lists, and the
        // list shows it as one row.
        post.setValue(mapOf("name" to "Morning push", "level" to "beginner", "muscleGroups" to "chest,triceps",
            "description" to "Short and hard", "voteCount" to 3, "user" to "author-1", "exercises" to mapOf(
                "0" to mapOf("reference" to "push-up", "sets" to "3", "reps" to "10", "units" to "reps"),
                "1" to mapOf("reference" to "push-up,australian-row", "sets" to "2", "reps" to "10,8", "units" to "reps,reps"))))
        return post.toString()
    }

    private fun open(url: String) = Robolectric.buildActivity(PostDetailsActivity::class.java,
        PostDetailsActivity.createIntent(context, url)).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun score() = FirebaseDatabase.getInstance().getReference("users/author-1/score").get().result.value

    /**
     * Clicks save, accepts the confirmation dialog, then drains the looper so the routine write
     * and the score change finish.
     */
    private fun save(activity: PostDetailsActivity) {
        activity.findViewById<View>(R.id.saveButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsThePostItsAuthorVotesAndExercises() {
        val activity = open(post())
        val root = activity.window.decorView
        assertEquals("Morning push", root.text(R.id.titleView))
        assertEquals("BEGINNER", root.text(R.id.levelText))
        assertEquals("chest, triceps", root.text(R.id.musclesText))
        assertEquals("3", root.text(R.id.votesText))
        assertEquals("Marta", root.text(R.id.userNameText))
        assertEquals("12", root.text(R.id.voteCount))
        val list = activity.findViewById<RecyclerView>(R.id.exerciseList)
        // Measuring and laying out the list by hand gives it attached children to read.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(listOf("Push-up", "3 x 10 reps"), listOf(list.getChildAt(0).text(R.id.exerciseName), list.getChildAt(0).text(R.id.exerciseAmount)))
        // The grouped exercise shows its sets once, with the two amounts joined by " + ".
        assertEquals("2 x 10 reps + 8 reps", list.getChildAt(1).text(R.id.exerciseAmount))
    }

    @Test
    fun voteAddsOneOnce() {
        val activity = open(post())
        // Two taps count as one vote: both the shown count and the author's stored score go from
        // 12 to 13.
        repeat(2) { activity.findViewById<View>(R.id.voteCard).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("13", activity.window.decorView.text(R.id.voteCount))
        assertEquals(13L, score())
    }

    @Test
    fun saveStoresTheRoutineOnceAndScoresTheAuthor() {
        val url = post()
        save(open(url))
        // The saved routine is found by the post URL it came from; the author's score rises by
        // five, from 12 to 17.
        val saved = realm.where(Routine::class.java).equalTo("firReferenceURL", url).findFirst()!!
        assertEquals("Morning push", saved.name)
        assertEquals(2, saved.exercises.size)
        assertEquals(17L, score())

        // Reopening the same post shows a disabled save button labelled as saved.
        val again = open(url).findViewById<Button>(R.id.saveButton)
        assertFalse(again.isEnabled)
        assertEquals(context.getString(R.string.saved), again.text.toString())
    }

    @Test
    fun savePastTheFreeLimitOpensThePaywall() {
        // Two own custom routines reach the free limit, so this save shows the limit toast, opens
        // the paywall, stores nothing and leaves the score at 12.
        realm.executeTransaction { r ->
            for (name in listOf("own-a", "own-b")) r.copyToRealm(Routine().apply { reference = name; isCustom = true })
        }
        val url = post()
        val activity = open(url)
        save(activity)
        assertEquals(context.getString(R.string.max_free_routines_reached), ShadowToast.getTextOfLatestToast())
        assertEquals(BillingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertNull(realm.where(Routine::class.java).equalTo("firReferenceURL", url).findFirst())
        assertEquals(12L, score())
    }
}
