/*
 * Runs CalendarWidgetRefreshWorker.doWork directly with workerParams setting the run attempt. With
 * a calendar widget placed, a run succeeds and broadcasts one widget update for its id. With a
 * context whose system services throw, the worker asks for a retry on attempt 2 and fails on
 * attempt 3.
 */
package me.brinelin.calisteniapp.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import androidx.work.ListenableWorker.Result
import kotlinx.coroutines.runBlocking
import me.brinelin.calisteniapp.workerParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalendarWidgetRefreshWorkerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The context and attempt count are chosen per call, so one test can run the worker against
     * the broken context twice.
     */
    private fun run(context: Context, attempt: Int = 0) =
        runBlocking { CalendarWidgetRefreshWorker(context, workerParams(attempt)).doWork() }

    @Test
    fun placedCalendarWidgetsAreAskedToUpdate() {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, "me.brinelin.calisteniapp.widgets.CalendarWidget") }
        // Binds widget id 7 to the CalendarWidget provider; the broadcast must carry exactly [7].
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(7, info)

        assertEquals(Result.success(), run(context))
        val update = shadowOf(context).broadcastIntents.single()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.action)
        assertArrayEquals(intArrayOf(7), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
    }

    @Test
    fun failedRefreshRetriesThenFails() {
        val broken = object : ContextWrapper(context) {
            // Returning itself keeps the worker on this wrapper when it asks for the application
            // context, so every getSystemService call throws.
            override fun getApplicationContext() = this
            override fun getSystemService(name: String): Any = throw IllegalStateException("no $name")
        }
        // The same failure gives retry on attempt 2 and failure on attempt 3, so the cutoff lies
        // between them.
        assertEquals(Result.retry(), run(broken, attempt = 2))
        assertEquals(Result.failure(), run(broken, attempt = 3))
    }
}
