/*
 * Serializable record of a health job, optionally linked to its record context.
 */
package me.brinelin.calisteniapp.wear

import kotlinx.serialization.Serializable
import me.brinelin.calisteniapp.wear.contract.HealthContext

@Serializable
data class HealthJob(
    val recordId: String,
    val title: String,
    val energy: Double,
    val context: HealthContext? = null,
)
