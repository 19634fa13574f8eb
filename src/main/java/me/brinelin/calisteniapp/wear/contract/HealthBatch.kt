package me.brinelin.calisteniapp.wear.contract

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Health samples the watch recorded for one workout record, sent in numbered batches.
 */
@Serializable
data class HealthBatch(
    val batchId: String = "",
    val recordId: String = "",
    val samples: List<JsonElement> = emptyList(),
)
