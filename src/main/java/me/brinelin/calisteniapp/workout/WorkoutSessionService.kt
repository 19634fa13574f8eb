/*
 * Keeps a workout session alive as a foreground service and shows its progress in an ongoing
 * notification. Activities bind through the companion helpers. onBind marks the session active in
 * shared preferences, builds either a fresh snapshot for a routine reference or the saved one, and
 * starts the foreground notification. A background loop rewrites the elapsed time about once a
 * second while RUNNING and cancels the notification once STOPPED. During RESTING a RestTimer shows
 * the remaining rest instead, then returns to RUNNING with a sound. The snapshot is persisted
 * whenever it is set, on unbind and on destroy.
 */
package me.brinelin.calisteniapp.workout

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.IBinder
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager

import utils.Logger

import io.realm.Realm

import java.io.IOException

import me.brinelin.calisteniapp.R
import me.brinelin.calisteniapp.workout.WorkoutSessionService.SessionState.*

import models.Routine

import org.jetbrains.anko.doAsync

import session.SessionSnapshot

class WorkoutSessionService : Service() {

    /**
     * The single pending rest countdown; it is cancelled before being replaced or when resuming.
     */
    private var timer: CountDownTimer? = null
    /**
     * Reused so that later notification updates keep what startSession set on it.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null
    var state: SessionState = STOPPED
        private set
    /**
     * Null before a session starts and after stop, unbind or destroy.
     */
    private var snapshot: SessionSnapshot? = null

    /**
     * Created eagerly and released and nulled in onDestroy, after which playSound does nothing.
     */
    private var mediaPlayer: MediaPlayer? = MediaPlayer()

    private val binder: IBinder = LocalBinder()

    /**
     * Example: 3,725,000 ms gives 1 hour; 3,725,000 % 3,600,000 = 125,000, which is 2 minutes;
     * 3,725,000 % 60,000 = 5,000, which is 5 seconds. The result is "01:02:05".
     */
    private fun formatTime(millis: Long): String {
        return String.format(
            "%02d:%02d:%02d", millis / 1000 / 60 / 60,
            (millis % (1000 * 60 * 60) / 1000 / 60),
            (millis % (1000 * 60) / 1000)
        )
    }

    private class RestTimer(duration: Long, val service: WorkoutSessionService) :
        CountDownTimer(duration, 1000) {
        /**
         * Returns to RUNNING and plays the work sound only if the session was not stopped during
         * the rest.
         */
        override fun onFinish() {
            service.timer = null
            if (service.state != STOPPED) {
                service.state = RUNNING
                service.playSound("sounds/work.mp3")
            }
        }

        /**
         * The ticker loop refreshes only while RUNNING, so this remaining-time text is not
         * overwritten during a rest.
         */
        override fun onTick(millisUntilFinished: Long) {
            service.getSnapshot()?.let{
                service.postNotification(
                    service,
                    it.routineName,
                    "${service.getString(R.string.rest_time_left)}: ${
                        service.formatTime(
                            millisUntilFinished
                        )
                    }"
                )
            }
        }

    }

    /**
     * Cancelling the old countdown first ensures only one timer writes the notification.
     */
    private fun startRestTimer(durationMillis: Long) = RestTimer(durationMillis, this)
        .apply {
            timer?.cancel()
            start()
        }

    enum class SessionState {
        RUNNING, RESTING, STOPPED, PAUSED
    }

    /**
     * Cancels any pending rest so its onFinish cannot later play the work sound.
     */
    fun resumeSession() {
        timer?.cancel()
        timer = null
        state = RUNNING
    }

    /**
     * Setting STOPPED ends the ticker loop. The service leaves the foreground here, which removes
     * its notification; the loop's cancel cannot remove a foreground one.
     */
    fun stopSession() {
        state = STOPPED
        stopForeground(STOP_FOREGROUND_REMOVE)
        snapshot = null
        saveActiveFlag(this, false)
    }

    fun startRest(restTime: Long) {
        state = RESTING
        timer = startRestTimer(restTime)
    }

    fun getSnapshot(): SessionSnapshot? = snapshot

    /**
     * Persisted immediately so a later loadSnapshot can restore it.
     */
    fun setSnapshot(snapshot: SessionSnapshot) {
        this@WorkoutSessionService.snapshot = snapshot
        this@WorkoutSessionService.snapshot?.save(this@WorkoutSessionService)
        Logger.log("SessionSnapshot", "Snapshot saved -> ${this@WorkoutSessionService.snapshot}")
    }


    /**
     * Each bind starts a session with the routine_id extra from the binding intent, if present.
     */
    override fun onBind(intent: Intent): IBinder {
        saveActiveFlag(this, true)
        startSession(intent)
        return binder
    }

    /**
     * Saved before being dropped so the session can be reloaded on the next bind.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        this@WorkoutSessionService.snapshot?.save(this@WorkoutSessionService)
        snapshot = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        state = STOPPED
        this@WorkoutSessionService.snapshot?.save(this)
        snapshot = null
        releasePlayer()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY
    }

    private fun createChannel() {
        // Channels exist only from Android O; the id must match the one used by createBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "WorkoutSessionService",
                getString(R.string.on_going_workout_session),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
        }
    }

    private fun loadSnapshot() {
        val loaded = SessionSnapshot()
        loaded.load(this)
        snapshot = loaded
        Logger.log("SessionSnapshot", "Snapshot loaded -> $loaded")
    }

    private fun postNotification(context: Context, title: String?, body: String?) {
        val notification = (this.notificationBuilder ?: createBuilder())
            .setContentTitle(title).setContentText(body).build()
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Uses the same id as startForeground, so this replaces the foreground notification rather
        // than adding one.
        notificationManager.notify(1997, notification)
    }

    private fun refreshNotification() {
        val current = snapshot
        if (current != null) postNotification(
            this@WorkoutSessionService,
            current.routineName,
            if (current.chronometerBase < 0) getString(R.string.session_started) else "${getString(R.string.elapsed_time)}: ${formatTime(SystemClock.elapsedRealtime() - current.chronometerBase)}"
        )
    }

    private fun createBuilder(): NotificationCompat.Builder {
        notificationBuilder = NotificationCompat.Builder(this, "WorkoutSessionService")
        return notificationBuilder!!
    }

    // Refreshes the notification about once a second until the session stops
    private fun startTicker() {
        doAsync {
            while (state != STOPPED) {
                val time = SystemClock.elapsedRealtime()
                if (state == RUNNING)
                    refreshNotification()
                // Subtracting the time spent refreshing keeps each iteration close to one second.
                Thread.sleep(1000 - (SystemClock.elapsedRealtime() - time))
            }
            (getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager).cancel(1997)
        }
    }

    private fun startSession(intent: Intent?) {
        // With no extra the id is empty, which selects loading the saved snapshot.
        val routineId = intent?.getStringExtra("routine_id") ?: ""
        createChannel()
        val notificationIntent =
            Intent(this, WorkoutActivity::class.java)
        // From Android M the pending intent is created immutable.
        val pendingIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.getActivity(
                this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE
            ) else PendingIntent.getActivity(
                this, 0,
                notificationIntent, 0
            )
        (notificationBuilder ?: createBuilder())
            .setContentTitle(getString(R.string.session_started))
            .setSmallIcon(R.drawable.ic_calisteniapp_vector_logo)
            .setTicker("NOT")
            .setContentIntent(pendingIntent)
            .setOngoing(true).run {
                if(routineId.isNotEmpty())
                    restoreSnapshot(routineId)
                else loadSnapshot()
                startForeground(1997, build())
            }.apply {
                // RUNNING must be set before the ticker starts, because state begins as STOPPED
                // and the loop would exit at once.
                state = RUNNING
                startTicker()
            }
    }

    private fun restoreSnapshot(routineId: String) {
        snapshot = SessionSnapshot()
        val realm = Realm.getDefaultInstance()
        // The routine name is looked up by reference in Realm and falls back to empty when the
        // routine is absent.
        snapshot?.routineName = realm?.where(Routine::class.java)?.equalTo("reference", routineId)?.findFirst()?.name ?: ""
        realm.close()
        snapshot?.routineReference = routineId
    }

    fun playSound(named: String) {
        // Only an explicit false disables sound; with no snapshot the sound still plays.
        if(snapshot?.soundAlarm == false) return
        // Resetting lets a new data source be set on a player that has already played.
        mediaPlayer?.reset()
        try {
            val descriptor = assets?.openFd(named)
            descriptor?.run {
                // The player keeps its own copy of the descriptor, so this one is closed after.
                try {
                    mediaPlayer?.setDataSource(fileDescriptor, startOffset, length)
                    mediaPlayer?.prepare()
                    mediaPlayer?.start()
                } finally {
                    close()
                }
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun releasePlayer() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
    }


    companion object {
        fun bind(activity: Activity, connection: ServiceConnection) {
            val intent = Intent(activity, WorkoutSessionService::class.java)
            activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }

        fun startAndBind(activity: Activity, connection: ServiceConnection, routineRef: String) {
            val intent = Intent(activity, WorkoutSessionService::class.java)
            intent.putExtra("routine_id", routineRef)
            activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
        fun unbind(activity: Activity, connection: ServiceConnection) {
            activity.unbindService(connection)
        }

        private fun saveActiveFlag(context: Context, isActive: Boolean) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().let {
                it.putBoolean("ACTIVE_ON_GOING_SESSION", isActive)
                // commit writes synchronously, so isSessionActive sees the new value immediately.
                it.commit()
            }
        }

        fun clearActiveFlag(context: Context) = saveActiveFlag(context, false)

        fun isRunning(context: Context) =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ACTIVE_ON_GOING_SESSION", false)
    }

    inner class LocalBinder : Binder() {
        /**
         * The binder lives in the same process, so clients get the service instance directly.
         */
        fun getService(): WorkoutSessionService {
            return this@WorkoutSessionService
        }
    }

}
