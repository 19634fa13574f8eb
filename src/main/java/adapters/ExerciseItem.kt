// One row of a routine's exercise list: the routine's entry it shows.
package adapters

import models.RoutineExercise

class ExerciseItem(val exercise: RoutineExercise)
