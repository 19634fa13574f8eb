/*
 * Serializable workout state; each field has a default, so partial JSON objects still decode.
 */
package me.brinelin.calisteniapp.wear.contract

import kotlinx.serialization.Serializable

@Serializable
data class WorkoutInformation(
    val healthContext: HealthContext? = null,
    val currentStep: WorkoutStep? = null,
    val screen: String = "",
    val isSmartRoutineFeedbackIncomplete: Boolean = false,
)

/**
 * Carries only a defaulted name.
 */
@Serializable
data class WorkoutComponent(
    val name: String = "",
)
