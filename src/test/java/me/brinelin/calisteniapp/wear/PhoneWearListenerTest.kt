/*
 * Feeds watch data into PhoneWearListener as the Wearable data layer delivers it and checks what
 * the listener keeps. deliver wraps a JSON payload in a DataMap, puts it in a DataHolder row with
 * event type, path and data, binds the service with the DATA_CHANGED action and calls
 * onDataItemChanged. Each test first saves the latest workout state in WearStore, then checks
 * which batches landed under batch: keys and whether the unique work named wear-health was
 * enqueued.
 */
package me.brinelin.calisteniapp.wear

import android.content.Intent
import androidx.work.WorkManager
import me.brinelin.calisteniapp.initWorkManager
import me.brinelin.calisteniapp.wear.contract.HealthBatch
import me.brinelin.calisteniapp.wear.contract.HealthContext
import me.brinelin.calisteniapp.wear.contract.WorkoutInformation
import me.brinelin.calisteniapp.wear.contract.WorkoutState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.DataHolder
import unnamed.DataMapMessage
import unnamed.ListenerBinder
import unnamed.WearStore

@RunWith(RobolectricTestRunner::class)
class PhoneWearListenerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The same store the listener writes to, read back by the assertions.
     */
    private val store = WearStore(context, 2)
    private val record = WorkoutInformation(healthContext = HealthContext("s1", "r1"))

    /**
     * WorkManager is initialised before each test, so the listener can enqueue and scheduled() can
     * query.
     */
    @Before
    fun setUp() = initWorkManager(context)

    // The watch's part: a changed data item under /workout/health/ whose DataMap has a payload
    private fun deliver(json: String) {
        // A new service instance is set up for each delivery.
        val listener = Robolectric.setupService(PhoneWearListener::class.java)
        val data = DataMapMessage(listOf(DataMapMessage.Entry("payload", json.toByteArray()))).toByteArray()
        // The path ends in the record id r1, which matches the recordId inside the batch JSON.
        val holder = DataHolder(listOf("event_type", "path", "data"), listOf(listOf(1, "wear://watch1/workout/health/r1", data)))
        (listener.onBind(Intent("com.google.android.gms.wearable.DATA_CHANGED")) as ListenerBinder).onDataItemChanged(holder)
        // Runs what the listener posted to its own looper before the assertions read the store.
        shadowOf(listener.looper).idle()
    }

    /**
     * Builds a batch for record r1 with the given number of samples, e.g. batch() gives the
     * samples [80,80].
     */
    private fun batch(id: String = "b1", samples: Int = 2) =
        """{"batchId":"$id","recordId":"r1","samples":[${List(samples) { "80" }.joinToString(",")}]}"""

    /**
     * Counts the WorkInfos under the unique name wear-health; 0 means nothing was scheduled.
     */
    private fun scheduled() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("wear-health").get().size

    @Test
    fun batchForActiveRecordIsStoredAndWorkerScheduled() {
        // A rest state for r1 saved as latest makes r1 the active record, so its batch is stored
        // under batch:r1:b1 and one work item is scheduled.
        store.saveBatch(WorkoutState(sessionId = "s1", state = "rest", information = record), "latest")
        deliver(batch())
        assertEquals(listOf("batch:r1:b1"), store.keysWithPrefix("batch:"))
        assertEquals(2, store.read(HealthBatch::class.java, "batch:r1:b1")!!.samples.size)
        assertEquals(1, scheduled())
    }

    @Test
    fun malformedBlankOrOversizedBatchIsDropped() {
        store.saveBatch(WorkoutState(sessionId = "s1", state = "rest", information = record), "latest")
        // Truncated JSON, a blank batch id and a batch of 1001 samples are each rejected: nothing
        // is stored and no work scheduled.
        deliver("{\"batchId\":")
        deliver(batch(id = " "))
        deliver(batch(samples = 1001))
        assertEquals(emptyList<String>(), store.keysWithPrefix("batch:"))
        assertEquals(0, scheduled())
    }

    @Test
    fun batchOfDiscardedRecordIsNotStored() {
        // An endAndDiscard state saved under terminal:r1 keeps r1's later batches out of the
        // store.
        store.saveBatch(WorkoutState(sessionId = "s1", state = "endAndDiscard", information = record), "terminal:r1")
        deliver(batch())
        assertEquals(emptyList<String>(), store.keysWithPrefix("batch:"))
    }
}
