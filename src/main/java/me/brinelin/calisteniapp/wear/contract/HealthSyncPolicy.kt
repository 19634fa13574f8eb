package me.brinelin.calisteniapp.wear.contract

object HealthSyncPolicy {
    // Stored jobs and batches are kept for seven days
    const val RETENTION_MILLIS = 7 * 24 * 60 * 60 * 1000L
}
