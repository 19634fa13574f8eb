/*
 * Each stored entry under a "job:" key names a record, taken from the job's context when it has
 * one and from the job itself otherwise. That record's batch entries, under "batch:<record id>:",
 * are ordered by their "created:" time in the store's SharedPreferences and then by key. Their
 * samples are merged into a single Health Connect insert, and the batches are deleted once that
 * call returns. A job with no batches is skipped, and an exception from the insert leaves its
 * batches stored.
 */
package me.brinelin.calisteniapp.wear

import android.content.Context
import android.content.SharedPreferences
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import me.brinelin.calisteniapp.wear.contract.HealthBatch
import unnamed.WearStore

/**
 * Hands the health batches stored for each queued job to Health Connect, in the order they
 * arrived, and then removes them.
 */
class WearHealthWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        val store = WearStore(applicationContext, 2)
        val prefs = store.backing as SharedPreferences
        for (jobKey in store.keysWithPrefix("job:")) {
            val job = store.read(HealthJob::class.java, jobKey) ?: continue
            val recordId = job.context?.recordId ?: job.recordId
            // A batch with no "created:" time sorts as 0, ahead of the timed ones; equal times
            // fall back to key order.
            val batchKeys = store.keysWithPrefix("batch:$recordId:")
                .sortedWith(compareBy({ prefs.getLong("created:$it", 0L) }, { it }))
            if (batchKeys.isEmpty()) continue
            val samples = batchKeys.flatMap { store.read(HealthBatch::class.java, it)?.samples.orEmpty() }
            HealthConnectClient.getOrCreate(applicationContext).insertRecords(samples)
            batchKeys.forEach(store::removeEntry)
        }
        return Result.success()
    }
}
