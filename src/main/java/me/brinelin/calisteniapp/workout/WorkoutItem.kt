// The rows of the workout's upcoming list: a round's header, or one of its exercises.
package me.brinelin.calisteniapp.workout

import session.ExerciseRow

sealed class WorkoutItem

class HeaderItem(val title: String?) : WorkoutItem()

class ExerciseItem(val row: ExerciseRow) : WorkoutItem()
