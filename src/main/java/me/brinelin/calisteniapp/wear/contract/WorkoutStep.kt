package me.brinelin.calisteniapp.wear.contract

/**
 * The defaults describe an empty, untimed single step with no components.
 */
data class WorkoutStep(
    val name: String = "",
    val details: String = "",
    val isSingle: Boolean = true,
    val isTimed: Boolean = false,
    val isLastExercise: Boolean = false,
    val components: List<WorkoutComponent> = emptyList(),
)
