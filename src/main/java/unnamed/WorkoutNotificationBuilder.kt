// Builds WorkoutTrackerService's ongoing-workout notification (channel "101") for one step.
package unnamed

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat

class WorkoutNotificationBuilder(
    private val context: Context,
    private val step: WorkoutStepData,
    private val actions: List<NotificationCompat.Action>?,
) {
    // The step's duration as m:ss, e.g. 90 s gives "1:30"; an untimed step gives "".
    fun durationText(): String =
        step.duration?.let { String.format("%d:%02d", it.toMinutes(), it.seconds % 60) } ?: ""

    fun withDuration(label: String): String = if (step.isTimed()) "$label ${durationText()}" else label

    /**
     * With whenMillis the notification shows a chronometer counting from that moment.
     */
    fun build(whenMillis: Long?, title: String, text: String?, bigText: String?): Notification {
        val builder = NotificationCompat.Builder(context, "101")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setShowWhen(whenMillis != null)
            .setUsesChronometer(whenMillis != null)
        whenMillis?.let { builder.setWhen(it) }
        bigText?.let { builder.setStyle(NotificationCompat.BigTextStyle().bigText(it)) }
        actions?.forEach { builder.addAction(it) }
        return builder.build()
    }
}
