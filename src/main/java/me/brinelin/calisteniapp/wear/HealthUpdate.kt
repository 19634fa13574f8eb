/*
 * Plain value holding an energy figure with its revision number.
 */
package me.brinelin.calisteniapp.wear

data class HealthUpdate(
    val healthId: String,
    val energy: Double,
    val revision: Long,
)
