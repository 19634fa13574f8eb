// The workout step that the workout UI sends over the method channel, as WorkoutTrackerService reads it.
package unnamed

import java.time.Duration

enum class WorkoutPhase { Work, Recovery, Exercise, Prepare, Rest, Finished }

/**
 * One exercise entry of a step: a single exercise (parts "Dips") or a group, e.g. heading
 * "Superset" with parts "Dips + Rows".
 */
class WorkoutExerciseData(
    val countsReps: Boolean,
    val isSingle: Boolean,
    val heading: String?,
    val parts: String,
) {
    val isGrouped: Boolean
        get() = !isSingle
}

/**
 * A step with no duration is counted in reps, not timed. elapsed is the time already spent in it.
 */
class WorkoutStepData(
    val name: String,
    val details: String,
    val duration: Duration?,
    val elapsed: Duration,
    val exercise: WorkoutExerciseData?,
    val nextExercise: WorkoutExerciseData?,
    val repeatsExercise: Boolean,
) {
    fun stepName(): String = name

    // A group is named by its heading, a single exercise by its one part; no exercise gives "".
    fun exerciseName(): String = exercise?.let { it.heading ?: it.parts } ?: ""

    fun isTimed(): Boolean = duration != null

    fun detailText(): String = details
}

/**
 * Keys: name, details, duration and elapsed (seconds), exercise and nextExercise (maps with
 * countsReps, isSingle, heading, parts), repeatsExercise.
 */
fun parseWorkoutStep(map: Map<*, Any>): WorkoutStepData = WorkoutStepData(
    map["name"] as? String ?: "",
    map["details"] as? String ?: "",
    (map["duration"] as? Number)?.let { Duration.ofSeconds(it.toLong()) },
    Duration.ofSeconds((map["elapsed"] as? Number)?.toLong() ?: 0L),
    parseExercise(map["exercise"]),
    parseExercise(map["nextExercise"]),
    map["repeatsExercise"] == true,
)

private fun parseExercise(value: Any?): WorkoutExerciseData? = (value as? Map<*, *>)?.let {
    WorkoutExerciseData(it["countsReps"] == true, it["isSingle"] != false, it["heading"] as? String, it["parts"] as? String ?: "")
}
