// A routine entry as a row of the workout's upcoming list, copied out of the database.
package session

import models.RoutineExercise

data class ExerciseRow(val reference: String, val sets: String, val reps: String, val units: String) {
    constructor(exercise: RoutineExercise) :
        this(exercise.reference.orEmpty(), exercise.sets.orEmpty(), exercise.reps.orEmpty(), exercise.units.orEmpty())
}
