// The progress of a running workout session, shared between WorkoutActivity and
// WorkoutSessionService and kept in the default preferences so a session can be restored.
package session

import android.content.Context
import androidx.preference.PreferenceManager

class SessionSnapshot {
    var routineReference: String? = null
    var routineName: String? = null
    /** The chronometers' base (elapsedRealtime); negative until the countdown ends. */
    var chronometerBase: Long = -1
    var restTimeBetweenExercises: Long = 0
    var restTimeBetweenSets: Long = 0
    var soundAlarm: Boolean = true
    var roundIndex: Int = 1
    var setIndex: Int = 1
    var exerciseIndex: Int = 0
    /** The smart routine's set results, in the order they were done. */
    var results: ArrayList<Boolean> = arrayListOf()
    /** elapsedRealtime when the screen went away, -1 while it is shown. */
    var pausedAt: Long = -1

    fun save(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(PREFIX + "routineReference", routineReference)
            .putString(PREFIX + "routineName", routineName)
            .putLong(PREFIX + "chronometerBase", chronometerBase)
            .putLong(PREFIX + "restTimeBetweenExercises", restTimeBetweenExercises)
            .putLong(PREFIX + "restTimeBetweenSets", restTimeBetweenSets)
            .putBoolean(PREFIX + "soundAlarm", soundAlarm)
            .putInt(PREFIX + "roundIndex", roundIndex)
            .putInt(PREFIX + "setIndex", setIndex)
            .putInt(PREFIX + "exerciseIndex", exerciseIndex)
            .putString(PREFIX + "results", results.joinToString(","))
            .putLong(PREFIX + "pausedAt", pausedAt)
            .apply()
    }

    fun load(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        routineReference = preferences.getString(PREFIX + "routineReference", null)
        routineName = preferences.getString(PREFIX + "routineName", null)
        chronometerBase = preferences.getLong(PREFIX + "chronometerBase", -1)
        restTimeBetweenExercises = preferences.getLong(PREFIX + "restTimeBetweenExercises", 0)
        restTimeBetweenSets = preferences.getLong(PREFIX + "restTimeBetweenSets", 0)
        soundAlarm = preferences.getBoolean(PREFIX + "soundAlarm", true)
        roundIndex = preferences.getInt(PREFIX + "roundIndex", 1)
        setIndex = preferences.getInt(PREFIX + "setIndex", 1)
        exerciseIndex = preferences.getInt(PREFIX + "exerciseIndex", 0)
        results = preferences.getString(PREFIX + "results", "").orEmpty().split(",")
            .filter { it.isNotEmpty() }.mapTo(arrayListOf()) { it.toBoolean() }
        pausedAt = preferences.getLong(PREFIX + "pausedAt", -1)
    }

    private companion object {
        const val PREFIX = "session_snapshot_"
    }
}
