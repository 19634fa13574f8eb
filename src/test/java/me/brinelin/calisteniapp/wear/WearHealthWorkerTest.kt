/*
 * Runs WearHealthWorker once over a store holding a queued job for r1 and batches for r1 and r2.
 * The worker hands the samples of the queued record's batches to Health Connect, oldest first by
 * their created time, and then removes those batches. The r2 batch has no job and is left in
 * place.
 */
package me.brinelin.calisteniapp.wear

import android.content.SharedPreferences
import androidx.health.connect.client.HealthConnectClient
import androidx.work.ListenableWorker.Result
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import me.brinelin.calisteniapp.wear.contract.HealthBatch
import me.brinelin.calisteniapp.wear.contract.HealthContext
import me.brinelin.calisteniapp.workerParams
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.WearStore

@RunWith(RobolectricTestRunner::class)
class WearHealthWorkerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun queuedJobsBatchesAreHandedOnInArrivalOrderThenRemoved() {
        val store = WearStore(context, 2)
        store.saveBatch(HealthJob("r1", "Push day", 120.0, HealthContext("s1", "r1")), "job:r1")
        store.saveBatch(HealthBatch("b2", "r1", listOf(JsonPrimitive(3), JsonPrimitive(4))), "batch:r1:b2")
        store.saveBatch(HealthBatch("b1", "r1", listOf(JsonPrimitive(5))), "batch:r1:b1")
        store.saveBatch(HealthBatch("b1", "r2", listOf(JsonPrimitive(9))), "batch:r2:b1")
        (store.backing as SharedPreferences).edit()
            .putLong("created:batch:r1:b2", 1L).putLong("created:batch:r1:b1", 2L).commit()
        // Cleared first so only this run's records are asserted.
        val health = HealthConnectClient.getOrCreate(context).apply { records.clear() }

        val result = runBlocking { WearHealthWorker(context, workerParams()).doWork() }

        assertEquals(Result.success(), result)
        assertEquals(listOf(JsonPrimitive(3), JsonPrimitive(4), JsonPrimitive(5)), health.records)
        // Only r1's batches were removed; r2's stays as it had no queued job.
        assertEquals(listOf("batch:r2:b1"), store.keysWithPrefix("batch:"))
    }
}
