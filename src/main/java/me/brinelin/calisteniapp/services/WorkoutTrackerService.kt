/*
 * Foreground service that turns a workout step, received as a map, into the ongoing workout
 * notification and passes taps on its buttons back to the Flutter side. The show methods and
 * createNotificationChannel2 parse the map with parseWorkoutStep, choose the phase and the
 * buttons, then launch postNotification on the service's own coroutine scope. buildNotification
 * sets the title, text and body for each phase. Every button is a PendingIntent that restarts this
 * service with an action string, and onStartCommand sends that string as a method name over
 * methodChannel. methodChannel is assigned from outside the service, and until then buttons are
 * dropped and taps are ignored.
 */
package me.brinelin.calisteniapp.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import androidx.core.app.NotificationCompat
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.brinelin.calisteniapp.R
import unnamed.WorkoutNotificationBuilder
import unnamed.WorkoutPhase
import unnamed.WorkoutStepData
import unnamed.WorkoutTrackerBinder
import unnamed.parseWorkoutStep

class WorkoutTrackerService : Service() {
    companion object {
        /**
         * These action strings are also the method names that onStartCommand invokes on the
         * Flutter side.
         */
        private const val ACTION_FINISH_SEGMENT = "finishSegment"
        private const val ACTION_REST_ADD_TIME = "addRestTime"
        private const val ACTION_NEXT = "next"
    }

    /**
     * Every use checks isInitialized first, so an unset channel disables buttons and taps instead
     * of throwing.
     */
    lateinit var methodChannel: MethodChannel

    val binder = WorkoutTrackerBinder(this)
    /**
     * SupervisorJob keeps one failed notification post from cancelling other launched posts, and
     * onDestroy cancels the whole scope.
     */
    val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Shared by the "finished" button of the work, rest and next notifications.
     */
    fun createFinishSegmentIntent(): PendingIntent {
        return Intent(this, WorkoutTrackerService::class.java).let { intent ->
            intent.action = ACTION_FINISH_SEGMENT
            // Every action intent uses request code 0, but PendingIntents are matched by their
            // Intent's action, so the three actions stay separate entries.
            PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }

    /**
     * The first build argument is a timestamp that only Rest supplies, and buttons are kept only
     * while methodChannel is set.
     */
    suspend fun buildNotification(
        step: WorkoutPhase,
        workout: WorkoutStepData,
        actions: List<NotificationCompat.Action>? = null
    ): Notification {
        // Actions are only offered while the Flutter side can receive them.
        val notifBuilder = WorkoutNotificationBuilder(
            this,
            workout,
            if (::methodChannel.isInitialized) actions else null
        )

        val exercise = workout.exercise
        return when (step) {
            WorkoutPhase.Work -> {
                // Rep-counted exercises are titled with the exercise name, all others with the
                // step name.
                val name = if (exercise?.countsReps == true) workout.exerciseName() else workout.stepName()
                // A timed step shows its duration even if it also counts reps.
                val label = if (workout.isTimed()) {
                    notifBuilder.durationText()
                } else if (exercise?.countsReps == true) {
                    getString(R.string.rep_text).uppercase()
                } else {
                    getString(R.string.work_text).uppercase()
                }
                // Parts separated by " + " each go on their own bulleted line: heading "Legs" with
                // parts "Squat + Lunge" gives "Legs\n · Squat\n · Lunge", and a missing heading
                // leaves the first line empty.
                val content = when {
                    exercise == null -> ""
                    exercise.isSingle -> workout.detailText()
                    else -> "${exercise.heading ?: ""}\n \u00b7 ${exercise.parts.replace(" + ", "\n \u00b7 ")}"
                }
                notifBuilder.build(null, "$label - $name", workout.detailText(), content)
            }

            WorkoutPhase.Recovery -> {
                val label = notifBuilder.withDuration(getString(R.string.recovery_text))
                val next = workout.nextExercise
                val title = "$label - ${workout.exerciseName()}".uppercase()
                // The text line shows the next parts unchanged, while the expanded body below
                // lists them one per bulleted line.
                val text = "${getString(R.string.next_text)} ${next?.parts ?: ""}"
                val steps = when {
                    next == null -> ""
                    next.isSingle -> next.parts
                    else -> "\n \u00b7 " + next.parts.replace(" + ", "\n \u00b7 ")
                }
                notifBuilder.build(null, title, text, "${getString(R.string.next_text)} $steps")
            }

            WorkoutPhase.Exercise -> {
                val markAsDone = getString(R.string.exercise_completed_notif_text)
                notifBuilder.build(null, "${markAsDone.uppercase()} - ${workout.stepName()}", null, null)
            }

            WorkoutPhase.Prepare -> {
                val label = notifBuilder.withDuration(getString(R.string.prepare_text))
                // An empty exercise name falls back to the label, and the check below then keeps
                // the label from being printed twice.
                val name = workout.exerciseName().ifEmpty { label }
                val title = if (name != label) "$label - $name" else label
                notifBuilder.build(null, title.uppercase(), null, null)
            }

            WorkoutPhase.Rest -> {
                // Now minus the elapsed time gives the moment the rest began: 30 s into a rest at
                // time T gives T − 30000.
                notifBuilder.build(
                    System.currentTimeMillis() - workout.elapsed.toMillis(),
                    getString(R.string.rest_timer_duration_text, notifBuilder.durationText())
                        .uppercase(),
                    null,
                    null
                )
            }

            WorkoutPhase.Finished -> {
                notifBuilder.build(
                    null,
                    getString(R.string.workout_summary_title)
                        .uppercase(),
                    null,
                    null
                )
            }
        }
    }

    suspend fun postNotification(
        step: WorkoutPhase,
        stepData: WorkoutStepData,
        actions: List<NotificationCompat.Action>? = null
    ) {
        val notification = buildNotification(step, stepData, actions)
        // The id is always 101, so each post replaces the previous workout notification instead of
        // stacking. Posting it as the foreground notification keeps a service started with
        // startForegroundService from being stopped.
        startForeground(101, notification)
    }

    fun showStartNotification(data: Map<*, Any>) {
        val work = parseWorkoutStep(data)
        // Only timed steps get a "finished" button, and untimed ones post with no buttons.
        val actions = if (work.isTimed()) listOf(
            NotificationCompat.Action(
                0,
                getString(R.string.finished_text),
                createFinishSegmentIntent()
            )
        ) else null

        scope.launch { postNotification(WorkoutPhase.Work, work, actions) }
    }

    fun showRestNotification(data: Map<*, Any>) {
        val work = parseWorkoutStep(data)
        // Rest always offers "add time", and a timed rest adds "finished" after it.
        val actions = arrayListOf(
            NotificationCompat.Action(0, getString(R.string.add_time_text), Intent(this, WorkoutTrackerService::class.java).let { intent ->
                intent.action = ACTION_REST_ADD_TIME
                PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            })
        )

        if (work.isTimed()) {
            actions.add(
                NotificationCompat.Action(
                    0,
                    getString(R.string.finished_text),
                    createFinishSegmentIntent()
                )
            )
        }

        scope.launch { postNotification(WorkoutPhase.Rest, work, actions) }
    }

    /**
     * Creates channel "101" with badges off and the beep_ding raw sound, then posts the Prepare
     * notification with no buttons.
     */
    fun createNotificationChannel2(data: Map<*, Any>){
        val name = getString(R.string.ongoing_workout_notification)
        val descriptionText = getString(R.string.ongoing_workout_notification_description)
        val soundUri = Uri.parse("android.resource://$packageName/raw/beep_ding")

        val channel = NotificationChannel(
            "101",
            name,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = descriptionText
            setShowBadge(false)
            setSound(soundUri, null)
        }

        val notificationManager =
            this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)

        val notificationData = parseWorkoutStep(data)
        scope.launch { postNotification(WorkoutPhase.Prepare, notificationData) }
    }

    fun showNextNotification(data: Map<*, Any>) {
        val set = parseWorkoutStep(data)
        // Timed steps show "finished", a grouped exercise that repeats shows "same", and every
        // other step shows "rest".
        val text = if (set.isTimed()) getString(R.string.finished_text) else {
            if (set.exercise?.isGrouped == true && set.repeatsExercise) {
                getString(R.string.same_text)
            } else {
                getString(R.string.rest_text)
            }
        }

        val pendingIntent =
            if (set.isTimed()) createFinishSegmentIntent() else Intent(
                this,
                WorkoutTrackerService::class.java
            ).let { intent ->
                intent.action = ACTION_NEXT
                PendingIntent.getService(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }

        scope.launch {
            // Posted as the Recovery phase with exactly one button.
            postNotification(WorkoutPhase.Recovery, set, listOf(NotificationCompat.Action(0, text, pendingIntent)))
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel(CancellationException("WorkoutTrackerService.onDestroy", null))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents with no action are ignored, and the action is invoked with no arguments and no
        // result callback.
        intent?.action?.let {
            if (::methodChannel.isInitialized) {
                methodChannel.invokeMethod(it, null, null)
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until another
        // intent arrives.
        return START_NOT_STICKY
    }

}
