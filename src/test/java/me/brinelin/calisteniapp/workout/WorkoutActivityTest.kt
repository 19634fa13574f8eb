/*
 * Drives WorkoutActivity through whole sessions on seeded routines. start opens the player on a
 * routine reference, sets the rest between sets, taps start and advances the main looper's clock
 * past the countdown; idle(seconds) then runs the rest, interval and exercise timers. Helpers skip
 * a set and its rest, tap through the decor view, read the session notification and parse the JSON
 * argument handed to Flutter screens. The controller field always holds the latest activity, which
 * endSession tears down after every test.
 */
package me.brinelin.calisteniapp.workout

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.firebase.ui.auth.KickoffActivity
import io.flutter.embedding.android.FlutterActivity
import io.realm.Realm
import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.flutter.FullscreenFlutterActivity
import models.ChallengeDay
import models.Routine
import models.RoutineExercise
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import session.FullscreenTimerFragment
import session.RestFragment
import session.TimerFragment
import session.WarmUpExercisesFragment
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WorkoutActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by start or directly by each test; endSession reads it, so a test that never assigns it
     * makes the lateinit access throw.
     */
    private lateinit var controller: ActivityController<WorkoutActivity>

    @Before
    fun setUp() {
        // As on a device: bound services are created and bound, activities have a display.
        System.setProperty("robolectric.bindRealServices", "true")
        System.setProperty("robolectric.createActivityContexts", "true")
        // and media plays: any data source is a short sound
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    }

    /**
     * Ends the test's session and lets its service's notification loop, which wakes once a
     * second, see it: Robolectric's notifications are shared by all tests, so a loop still
     * asleep would remove the next test's notification.
     */
    @After
    fun endSession() {
        controller.pause().stop().destroy()
        Thread.sleep(1100)
    }

    /**
     * Advances the main looper's clock by the given seconds and runs all that falls due; with 0 it
     * runs only what is due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Opens the player on the routine, submits the warm-up settings and lets the countdown run. */
    private fun start(reference: String, restBetweenSets: String = "30"): WorkoutActivity {
        // The intent's routine extra names the routine by reference.
        controller = Robolectric.buildActivity(WorkoutActivity::class.java,
            Intent(app, WorkoutActivity::class.java).putExtra("routine", reference)).setup()
        idle()
        val activity = controller.get()
        // The rest is written before start is tapped, so the session uses it.
        activity.findViewById<EditText>(R.id.restBetweenSetsEditText).setText(restBetweenSets)
        activity.findViewById<View>(R.id.startWorkoutButton).performClick()
        // Five seconds let the countdown run out, so the first exercise is on screen when start
        // returns.
        idle(5)
        return activity
    }

    private fun WorkoutActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun WorkoutActivity.fragmentIn(id: Int) = supportFragmentManager.findFragmentById(id)

    /** Skip, then end the rest at once. */
    private fun WorkoutActivity.next() {
        // Skipping ends the set and opens a rest; closing the rest goes on at once.
        findViewById<View>(R.id.skipCardView).performClick()
        idle()
        findViewById<View>(R.id.closeRestButtonContainer).performClick()
        idle()
    }

    /** Taps the view's centre as a finger would: down and up at those window coordinates, through the decor view. */
    private fun WorkoutActivity.tap(id: Int) {
        val view = findViewById<View>(id)
        // Window position plus half the size is the centre, e.g. a view at (100,200) sized 80x40
        // is tapped at (140,220).
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        // Down and up share one time and pass through the decor view, so the touch goes through
        // the view hierarchy rather than calling the click listener directly.
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action,
                at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        idle()
    }

    private fun notificationText(): String? {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reads the android.text extra of the session notification, or null when it is not posted.
        return shadowOf(manager).getNotification(1997)?.extras?.getCharSequence("android.text")?.toString()
    }

    private fun flutterArguments(intent: Intent) =
        JSONObject(intent.getStringArrayListExtra(FlutterActivity.EXTRA_DART_ENTRYPOINT_ARGS)!!.single())

    @Test
    fun startShowsWarmUpThenCountdownThenFirstExerciseWithChronometer() {
        controller = Robolectric.buildActivity(WorkoutActivity::class.java,
            Intent(app, WorkoutActivity::class.java).putExtra("routine", "session-upper-basics")).setup()
        idle()
        val activity = controller.get()
        // With warm-up on, the warm-up list opens in the fullscreen container before the
        // countdown.
        activity.findViewById<Switch>(R.id.warmUpSwitch).isChecked = true
        activity.findViewById<View>(R.id.startWorkoutButton).performClick()
        idle()
        assertTrue(activity.fragmentIn(R.id.fragmentContainerFullscreen) is WarmUpExercisesFragment)
        activity.findViewById<View>(R.id.warmUpDoneButton).performClick()
        idle()
        val countdown = activity.fragmentIn(R.id.fragmentContainer) as RestFragment
        assertEquals("5", (countdown.view!!.findViewById<TextView>(R.id.countdownTextView)).text)
        // The chronometer stays hidden during the five-second countdown; six seconds run it out.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.chronometer).visibility)
        idle(6)

        assertNull(activity.fragmentIn(R.id.fragmentContainer))
        // The first exercise shows name, reps and set 1 of 3, with the session service running and
        // its notification posted.
        assertEquals("Push-up", activity.text(R.id.setsTextView))
        assertEquals("x10", activity.text(R.id.repsTextView))
        assertEquals("Sets 1/3", activity.text(R.id.setTextView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chronometer).visibility)
        assertTrue(WorkoutSessionService.isRunning(app))
        assertNotNull(notificationText())
    }

    @Test
    fun skipRestsBetweenSetsAndExercisesAndShrinksTheUpcomingListByRound() {
        val activity = start("session-upper-basics", restBetweenSets = "15")
        val list = activity.findViewById<RecyclerView>(R.id.upcomingExercisesRecyclerView)
        // 3 rounds of a header and 4 exercises, less the one on screen
        assertEquals(14, list.adapter!!.itemCount)

        // Tapped by touch here, unlike next(), which clicks.
        activity.tap(R.id.skipCardView)
        val rest = activity.fragmentIn(R.id.fragmentContainer) as RestFragment
        assertEquals("00:15", rest.view!!.findViewById<TextView>(R.id.countdownTextView).text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.closeRestButtonContainer).visibility)
        // The rest line starts with 00:00:1, so it shows 10 to 19 seconds left.
        assertTrue(notificationText()!!.startsWith("Rest time left: 00:00:1"))
        // After the full 15 seconds the rest ends by itself and set 2 begins.
        idle(15)
        assertEquals("Sets 2/3", activity.text(R.id.setTextView))

        activity.next()
        // Skipping the last set opens the rest between exercises, one minute whatever was entered
        // for sets.
        activity.findViewById<View>(R.id.skipCardView).performClick()
        idle()
        val exerciseRest = activity.fragmentIn(R.id.fragmentContainer) as RestFragment
        assertEquals("01:00", exerciseRest.view!!.findViewById<TextView>(R.id.countdownTextView).text)
        activity.tap(R.id.closeRestButtonContainer)
        assertEquals("Australian row", activity.text(R.id.setsTextView))
        assertEquals("Sets 1/3", activity.text(R.id.setTextView))
        // Moving to the second exercise takes one more item off the upcoming list, 14 to 13.
        assertEquals(13, list.adapter!!.itemCount)
    }

    @Test
    fun circuitEntryShowsEachOfItsExercises() {
        val activity = start("session-upper-basics")
        // Six skip-and-close rounds bring the session to the circuit entry.
        repeat(6) { activity.next() }
        val overlay = activity.findViewById<ViewGroup>(R.id.fullscreenContainerLayout)
        val texts = ArrayList<String>()
        // Walks the overlay recursively, keeping the text of every TextView; exactly one is
        // expected.
        fun collect(view: View) {
            if (view is TextView) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(overlay)
        // The circuit joins its exercises in one text, hides the reps line and labels the round
        // Set 1/2.
        assertEquals(listOf("x10 Push-up\n+\nx8 Australian row"), texts)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.repsTextView).visibility)
        assertEquals("Set 1/2", activity.text(R.id.setTextView))
    }

    @Test
    fun tabataEmomAndHiitRunTheirTimers() {
        val tabata = start("session-tabata-burn")
        // Tabata works for 20 seconds in the timer container, rests 10 and moves on with a new
        // timer.
        val work = tabata.fragmentIn(R.id.timerFragmentContainer) as TimerFragment
        assertEquals("00:20", work.view!!.findViewById<TextView>(R.id.countdownTextView).text)
        idle(20)
        val rest = tabata.fragmentIn(R.id.fragmentContainer) as RestFragment
        assertEquals("00:10", rest.view!!.findViewById<TextView>(R.id.countdownTextView).text)
        idle(10)
        assertEquals("Mountain climber", tabata.text(R.id.setsTextView))
        assertTrue(tabata.fragmentIn(R.id.timerFragmentContainer) is TimerFragment)
        // Torn down before the next routine, since start replaces controller.
        controller.pause().stop().destroy()

        val emom = start("session-emom-pull")
        // EMOM runs a one-minute timer, after which the next exercise shows.
        assertEquals("01:00", (emom.fragmentIn(R.id.timerFragmentContainer) as TimerFragment)
            .view!!.findViewById<TextView>(R.id.countdownTextView).text)
        idle(60)
        assertEquals("Chin-up", emom.text(R.id.setsTextView))
        controller.pause().stop().destroy()

        val hiit = start("session-hiit-legs")
        assertEquals("00:40", (hiit.fragmentIn(R.id.timerFragmentContainer) as TimerFragment)
            .view!!.findViewById<TextView>(R.id.countdownTextView).text)
        idle(40)
        // the routine's interval, 20 seconds, is the rest
        assertEquals("00:20", (hiit.fragmentIn(R.id.fragmentContainer) as RestFragment)
            .view!!.findViewById<TextView>(R.id.countdownTextView).text)
        idle(20)
        assertEquals("Lunge", hiit.text(R.id.setsTextView))
    }

    @Test
    fun timedExerciseOpensTheFullscreenTimer() {
        // The first challenge day's Plank is timed, so the time card shows.
        val activity = start("challenge-10-days-1-routine")
        assertEquals("Plank", activity.text(R.id.setsTextView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.timeCardView).visibility)
        activity.findViewById<View>(R.id.timeCardView).performClick()
        idle()
        // The time card opens a 25-second fullscreen timer, gone after 26 seconds.
        val timer = activity.fragmentIn(R.id.fragmentContainerFullscreen) as FullscreenTimerFragment
        assertEquals("00:25", timer.view!!.findViewById<TextView>(R.id.countdownTextView).text)
        idle(26)
        assertNull(activity.fragmentIn(R.id.fragmentContainerFullscreen))
    }

    @Test
    fun arrowOpensTheExerciseInfoAndImageItsDemo() {
        val activity = start("session-upper-basics")
        activity.findViewById<View>(R.id.exerciseArrowImageView).performClick()
        val info = shadowOf(activity).nextStartedActivity
        // The arrow opens the Flutter exercise-info route with the exercise's reference in its
        // arguments; the image opens the demo route.
        assertEquals(FullscreenFlutterActivity::class.java.name, info.component!!.className)
        assertEquals("/exerciseInfo", info.getStringExtra(FlutterActivity.EXTRA_INITIAL_ROUTE))
        assertEquals("push-up", flutterArguments(info).getString("exercise"))

        activity.findViewById<View>(R.id.exerciseImageView).performClick()
        val demo = shadowOf(activity).nextStartedActivity
        assertEquals("/exerciseDemo", demo.getStringExtra(FlutterActivity.EXTRA_INITIAL_ROUTE))
    }

    @Test
    fun finishAndSaveCompletesTheChallengeDayAndOpensTheSummary() {
        Robolectric.buildActivity(KickoffActivity::class.java).setup().get().apply {
            findViewById<EditText>(R.id.name).setText("Ana")
            findViewById<EditText>(R.id.email).setText("ana@example.com")
            findViewById<View>(R.id.button_create).performClick()
        }
        val realm = Realm.getDefaultInstance()
        // A live Realm object, so isCompleted reflects the save; finally reopens the day for the
        // other tests.
        val day = realm.where(ChallengeDay::class.java).equalTo("reference", "challenge-10-days-2").findFirst()!!
        try {
            val activity = start("challenge-10-days-2-routine")
            // Thirty seconds in, the summary's timeSpent must be 30.
            idle(30)
            // Back opens the finish dialog: positive saves, negative discards.
            activity.onBackPressed()
            idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()

            assertTrue(day.isCompleted)
            val summary = shadowOf(activity).nextStartedActivity
            assertEquals("/workoutFinished", summary.getStringExtra(FlutterActivity.EXTRA_INITIAL_ROUTE))
            val arguments = flutterArguments(summary)
            assertEquals(30, arguments.getLong("timeSpent"))
            // plank 1 x 30 and mountain climber 2 x 14: one id per repetition
            assertEquals(30 + 28, arguments.getJSONArray("exerciseIds").length())
            assertTrue(activity.isFinishing)
            // Saving finishes the screen and stops the session service.
            assertFalse(WorkoutSessionService.isRunning(app))
        } finally {
            realm.executeTransaction { day.isCompleted = false }
        }
    }

    @Test
    fun recreatingTheScreenMidExerciseRedrawsItWithTheClocks() {
        start("session-upper-basics")
        // Recreating mid-exercise must redraw the exercise and restart the chronometer from the
        // running session.
        controller.recreate()
        idle()
        val activity = controller.get()
        assertEquals("Push-up", activity.text(R.id.setsTextView))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.chronometer).visibility)
    }

    @Test
    fun skipOnSetsThatAreNoNumberMovesToTheNextExercise() {
        val realm = Realm.getDefaultInstance()
        // A routine whose sets is max, not a number, is inserted and removed again in finally.
        realm.executeTransaction { it.copyToRealm(Routine().apply { reference = "test-max"; name = "Max"
            exercises.add(RoutineExercise().apply { reference = "push-up"; sets = "max"; reps = "10"; units = "reps" })
            exercises.add(RoutineExercise().apply { reference = "squat"; sets = "3"; reps = "12"; units = "reps" }) }) }
        try {
            val activity = start("test-max")
            // One skip-and-close on the max exercise moves straight to Squat instead of another
            // set.
            activity.next()
            assertEquals("Squat", activity.text(R.id.setsTextView))
        } finally {
            realm.executeTransaction { it.where(Routine::class.java).equalTo("reference", "test-max").findFirst()!!.deleteFromRealm() }
        }
    }

    @Test
    fun finishAndDiscardEndsTheSessionWithoutSummary() {
        val activity = start("session-upper-basics")
        // The private service field is read before finishing, since the activity drops it; its
        // shadow then shows the foreground was stopped.
        val service = WorkoutActivity::class.java.getDeclaredField("sessionService").apply { isAccessible = true }.get(activity) as WorkoutSessionService
        activity.onBackPressed()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(WorkoutSessionService.isRunning(app))
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun notificationReopensTheRunningSessionWhereItWas() {
        val activity = start("session-upper-basics")
        activity.next()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification's content intent is the intent its PendingIntent wraps, taken while the
        // session is on set 2.
        val reopen = shadowOf(shadowOf(manager).getNotification(1997).contentIntent).savedIntent
        controller.pause().stop().destroy()
        idle()

        // Rebuilt from that intent after the old screen is destroyed, the player must show the
        // same exercise at set 2 of 3 with the chronometer running.
        controller = Robolectric.buildActivity(WorkoutActivity::class.java, reopen).setup()
        idle()
        val reopened = controller.get()
        assertFalse(reopened.isFinishing)
        assertEquals("Push-up", reopened.text(R.id.setsTextView))
        assertEquals("Sets 2/3", reopened.text(R.id.setTextView))
        assertEquals(View.VISIBLE, reopened.findViewById<View>(R.id.chronometer).visibility)
    }
}
