package models

/**
 * One entry of a routine while it is edited or picked: a single exercise, or a superset whose
 * references, values and units are joined with commas, with its number of sets. Saved as a
 * RoutineExercise (reference, sets, reps, units).
 */
data class SupersetOrExercise(
    val exerciseReference: String,
    val numberOfActions: Int,
    val trackedValue: String,
    val measureUnit: String
) {
    constructor(exercise: RoutineExercise) : this(
        exercise.reference ?: "",
        exercise.sets?.toIntOrNull() ?: 1,
        exercise.reps ?: "",
        exercise.units ?: ""
    )
}
