/*
 * Describes one workout step as a serializable value whose defaults let absent fields still
 * decode.
 */
package me.brinelin.calisteniapp.wear.contract

import kotlinx.serialization.Serializable

@Serializable
data class WorkoutStep(
    val name: String = "",
    val details: String = "",
    val isSingle: Boolean = true,
    val isTimed: Boolean = false,
    val isLastExercise: Boolean = false,
    val components: List<WorkoutComponent> = emptyList(),
)
