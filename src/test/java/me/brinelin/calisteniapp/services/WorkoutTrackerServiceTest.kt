/*
 * Robolectric tests for WorkoutTrackerService, which posts the ongoing-workout notification with
 * id 101 for the get-ready, start, rest and next steps, and turns taps on notification buttons
 * into method calls on a Flutter MethodChannel. host() plays the host app's part: it starts the
 * service in the foreground, binds it, and on connection stores the bound service. Unless told not
 * to, it also gives the service a channel whose handler only records method names into dartCalls.
 * posted() joins the child jobs of service.scope before reading notification 101. Taps are
 * replayed by feeding each action's saved intent back to onStartCommand.
 */
package me.brinelin.calisteniapp.services

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.WorkoutTrackerBinder

@RunWith(RobolectricTestRunner::class)
class WorkoutTrackerServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val dartCalls = mutableListOf<String>()
    private lateinit var started: WorkoutTrackerService
    private lateinit var service: WorkoutTrackerService

    /**
     * A timed single exercise of 45 seconds; with countsReps false, the title leads with the time,
     * as in "0:45 - Plank".
     */
    private val timed = mapOf("name" to "Plank", "details" to "Set 1 of 3", "duration" to 45,
        "exercise" to mapOf("countsReps" to false, "isSingle" to true, "parts" to "Plank"))
    /**
     * A rep-counting superset that repeats its exercise and has a single next exercise; its parts
     * "Dips + Rows" become separate bullet lines in the big text.
     */
    private val superset = mapOf("name" to "Set 2", "details" to "12 reps", "repeatsExercise" to true,
        "exercise" to mapOf("countsReps" to true, "isSingle" to false, "heading" to "Superset", "parts" to "Dips + Rows"),
        "nextExercise" to mapOf("isSingle" to true, "parts" to "Push-ups"))

    // The host's part: start the service in the foreground, bind it and hand it the channel.
    private fun host(withChannel: Boolean = true) {
        val intent = Intent(app, WorkoutTrackerService::class.java)
        app.startForegroundService(intent)
        // The started instance is kept apart from the bound one, so its shadow can report the
        // foreground notification id.
        started = Robolectric.buildService(WorkoutTrackerService::class.java, intent).create().startCommand(0, 1).get()
        // Registers the started instance's binder, so bindService connects to this same service
        // object instead of creating another.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.component, started.onBind(intent))
        app.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                service = (binder as WorkoutTrackerBinder).service
                // The binary messenger lambda records only the method name; arguments and replies
                // are ignored.
                if (withChannel) service.methodChannel = MethodChannel({ _, method, _, _ -> dartCalls.add(method) }, "workout")
            }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        // bindService delivers onServiceConnected through the main looper, so service is assigned
        // only after this idle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun posted(): Notification {
        // Waits for every child coroutine launched on the service scope, so the notification has
        // been posted before it is read.
        runBlocking { service.scope.coroutineContext.job.children.toList().joinAll() }
        return shadowOf(notifications).getNotification(101)
    }

    private fun Notification.texts() = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_BIG_TEXT)
        .map { extras.getCharSequence(it)?.toString() }

    private fun Notification.buttons() = actions?.map { it.title.toString() }

    /**
     * Finds the action by its title and sends its PendingIntent's saved intent to the service as a
     * new start with startId 2.
     */
    private fun tap(n: Notification, button: String) {
        val action = n.actions.first { it.title == button }
        service.onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 2)
    }

    @Test
    fun getReadyAndStartStepsPostTheirNotification() {
        host()
        // Get ready: the title is upper-case with the duration as m:ss, so 10 seconds becomes
        // 0:10, and the notification has no body text and no buttons.
        service.createNotificationChannel2(mapOf("duration" to 10, "exercise" to mapOf("isSingle" to true, "parts" to "Push-ups")))
        var n = posted()
        assertEquals(listOf("GET READY 0:10 - PUSH-UPS", null, null), n.texts())
        assertNull(n.buttons())
        val channel = notifications.getNotificationChannel("101")
        assertEquals("Ongoing workout", channel.name)
        // Checks that the channel's sound URI opens as a stream with at least one readable byte.
        assertTrue(app.contentResolver.openInputStream(channel.sound)!!.use { it.read() } >= 0)

        service.showStartNotification(timed)
        n = posted()
        assertEquals(listOf("0:45 - Plank", "Set 1 of 3", "Set 1 of 3"), n.texts())
        assertEquals(listOf("Finished"), n.buttons())

        service.showStartNotification(superset)
        n = posted()
        // A rep-counting superset title reads "REPS - " plus its heading, and the big text lists
        // each part on its own bullet line.
        assertEquals(listOf("REPS - Superset", "12 reps", "Superset\n \u00b7 Dips\n \u00b7 Rows"), n.texts())
        assertNull(n.buttons())
    }

    @Test
    fun restAndNextStepsOfferButtonsWhoseTapsCallTheChannel() {
        host()
        service.showRestNotification(mapOf("duration" to 90, "elapsed" to 30))
        var n = posted()
        assertEquals("REST 1:30", n.texts()[0])
        // With 30 of 90 seconds elapsed, the notification time must lie about 30 seconds in the
        // past; the extra 5-second margin absorbs the test's own run time.
        assertTrue(System.currentTimeMillis() - n.`when` in 30_000L..35_000L)
        assertEquals(listOf("Add time", "Finished"), n.buttons())
        tap(n, "Add time")
        tap(n, "Finished")

        service.showNextNotification(superset)
        n = posted()
        // For a repeated exercise the title names the recovery with the heading in upper case, the
        // body names the next exercise, and the only button is "Same".
        assertEquals(listOf("RECOVERY - SUPERSET", "Next: Push-ups", "Next: Push-ups"), n.texts())
        assertEquals(listOf("Same"), n.buttons())
        tap(n, "Same")
        // The three taps must produce exactly these channel calls, in tap order.
        assertEquals(listOf("addRestTime", "finishSegment", "next"), dartCalls)
    }

    @Test
    fun withoutChannelNoButtonsAreOffered() {
        host(withChannel = false)
        service.showRestNotification(mapOf("duration" to 90))
        assertNull(posted().buttons())
        // With no channel set, a button intent must be handled without throwing; the test makes no
        // assertion here.
        service.onStartCommand(Intent("addRestTime"), 0, 2)
    }

    @Test
    fun startedForForegroundItPostsAsForegroundService() {
        host()
        service.showStartNotification(timed)
        posted()
        // The service must have gone to the foreground with the same id it posts its notifications
        // under.
        assertEquals(101, shadowOf(started).lastForegroundNotificationId)
    }
}
