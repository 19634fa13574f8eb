/*
 * Holds a record id and an optional session id; absent JSON fields take defaults.
 */
package me.brinelin.calisteniapp.wear.contract

import kotlinx.serialization.Serializable

@Serializable
data class HealthContext(
    val sessionId: String? = null,
    val recordId: String = "",
)
