/*
 * Refreshes the calendar widgets as a WorkManager job, running the refresh on the IO dispatcher
 * and mapping its outcome to a work result.
 */
package me.brinelin.calisteniapp.widgets

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CalendarWidgetRefreshWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            try {
                refreshCalendarWidgets(applicationContext.widgetsEntryPoint())

                Result.success()
            } catch (e: Exception) {
                // runAttemptCount starts at 0, so failures on attempts 0 to 2 ask for a retry, and
                // a failure on the fourth run ends the work.
                if (runAttemptCount < MAX_RETRY_ATTEMPTS) {
                    Result.retry()
                } else {
                    Result.failure()
                }
            }
        }
    }

    companion object {
        private const val WORK_NAME = "calendar_widget_refresh"
        private const val MAX_RETRY_ATTEMPTS = 3
        private const val TAG = "CalendarWidgetRefresh"
    }
}
